/*
 * Holds one process-wide flag, which stays false until some caller sets it.
 */
package com.galvivo.auth

/** The SDK's auth state: the game's setup sets isInitialize once auth is ready. */
object AuthImpl {
    var isInitialize: Boolean = false
}
