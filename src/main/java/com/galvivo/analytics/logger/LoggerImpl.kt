/*
 * Thin wrappers over android.util.Log, so all SDK code logs under one shared default tag.
 */
package com.galvivo.analytics.logger

import android.util.Log

/** The SDK's log, written to the Android log under the tag "Hive" unless a tag is given. */
object LoggerImpl {
    private const val TAG = "Hive"

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    /** Debug line that may carry user data: kept to the local log. */
    fun dL(msg: String) {
        // The tag gets an -L suffix, so these lines can be filtered apart from the plain debug
        // lines.
        Log.d("$TAG-L", msg)
    }

    /** Debug line without user data, as it may be reported. */
    fun dR(msg: String) {
        // The -R suffix keeps reportable lines separate from the -L ones.
        Log.d("$TAG-R", msg)
    }
}
