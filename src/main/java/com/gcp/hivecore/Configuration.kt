/*
 * Process-wide mutable settings read by the request code. Protocol builds every request address
 * from serverUrl, so requests fail with code -1 while it is still empty.
 */
package com.gcp.hivecore

import java.util.Locale

/**
 * Core settings of the Hive layer. HiveCoreInitProvider fills appId and serverUrl at app start;
 * the game's setup may change any of them.
 */
object Configuration {
    /** The country the Hive server assigned; until then the device's own. */
    var hiveCountry: String = Locale.getDefault().country

    var appId: String = ""

    /** The lowest Google Play services version the Google sign-in accepts. */
    var minGooglePlayServices: Int = 0

    /** Base address of the game's server, from the manifest's com.gcp.hivecore.server_url. */
    var serverUrl: String = ""
}
