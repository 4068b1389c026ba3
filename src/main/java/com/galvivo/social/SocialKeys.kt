/*
 * Key strings for the social settings, shared so that code reading and code writing them agree.
 */
package com.galvivo.social

/** Keys of the social settings kept in the default Property file. */
object SocialKeys {
    val RETRY_PGS = "social.retry_pgs"
    val MAX_RETRY_PGS = "social.max_retry_pgs"
    val ENABLE_PGS = "social.enable_pgs"
}
