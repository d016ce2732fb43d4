/*
 * Wraps android.util.Log so that every message is written under the single tag in logTag, with one
 * method for each priority from verbose to error. Each method passes the optional throwable only
 * when it is non-null, choosing between the two- and three-argument Log overloads.
 */
package jp.co.obraria.googlebilling_android

import android.util.Log

class Logs {
    /**
     * All five methods share this tag, so changing it changes the tag used to filter their output.
     */
    val logTag = "GoogleBilling_Android"

    // ログ出力関数
    fun logVerbose(msg: String, exception: Throwable? = null) {
        if (exception == null)
            Log.v(logTag, msg)
        else
            Log.v(logTag, msg, exception)
    }

    fun logDebug(msg: String, exception: Throwable? = null) {
        if (exception == null)
            Log.d(logTag, msg)
        else
            Log.d(logTag, msg, exception)
    }

    fun logInfo(msg: String, exception: Throwable? = null) {
        if (exception == null)
            Log.i(logTag, msg)
        else
            Log.i(logTag, msg, exception)
    }

    fun logWarn(msg: String, exception: Throwable? = null) {
        if (exception == null)
            Log.w(logTag, msg)
        else
            Log.w(logTag, msg, exception)
    }

    fun logError(msg: String, exception: Throwable? = null) {
        if (exception == null)
            Log.e(logTag, msg)
        else
            Log.e(logTag, msg, exception)
    }
}
