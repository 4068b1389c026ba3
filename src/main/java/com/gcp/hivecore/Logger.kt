/*
 * Debug-only logging under its own tag, separate from LoggerImpl's.
 */
package com.gcp.hivecore

import android.util.Log

/** The Hive core's log, written to the Android log. */
object Logger {
    fun d(msg: String) {
        Log.d("HiveCore", msg)
    }
}
