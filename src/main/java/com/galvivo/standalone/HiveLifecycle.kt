/*
 * Holds the current account as one replaceable object whose fields all start null.
 */
package com.galvivo.standalone

/** The signed-in player, as the game's sign-in fills it. */
object HiveLifecycle {

    class Account {
        var did: String? = null
        var vidType: String? = null
        var vid: String? = null
        var uid: String? = null
        var accessToken: String? = null
        var uidSession: String? = null
    }

    var account = Account()
}
