/*
 * Gives SDK code the context HiveCoreInitProvider stored; reading it before that provider has
 * started throws, as the backing field is lateinit.
 */
package com.galvivo

import android.content.Context
import com.gcp.hivecore.HiveCoreInitProvider

/** The SDK's view of the app: its context is the one HiveCoreInitProvider kept at start. */
object Configuration {
    val context: Context
        get() = HiveCoreInitProvider.getInitContext()
}
