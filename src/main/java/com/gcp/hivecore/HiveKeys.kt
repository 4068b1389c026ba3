/*
 * Names the request-body fields in one place; each constant's value is its name after KEY_. The
 * same names, such as cache_date, market_id, update_date and appid, appear in the bodies the tests
 * inspect.
 */
package com.gcp.hivecore

/** Keys of the request bodies sent to the Hive servers. */
object HiveKeys {
    const val KEY_api = "api"
    const val KEY_api_ver = "api_ver"
    const val KEY_appid = "appid"
    const val KEY_appversion = "appversion"
    const val KEY_cache_date = "cache_date"
    const val KEY_country = "country"
    const val KEY_device_model = "device_model"
    const val KEY_did = "did"
    const val KEY_google_service_available = "google_service_available"
    const val KEY_ios_service_available = "ios_service_available"
    const val KEY_market_id = "market_id"
    const val KEY_market_pid_type = "market_pid_type"
    const val KEY_os_api_level = "os_api_level"
    const val KEY_os_version = "os_version"
    const val KEY_uid = "uid"
    const val KEY_uid_sessionkey = "uid_sessionkey"
    const val KEY_update_date = "update_date"
    const val KEY_vid = "vid"
    const val KEY_vid_sessionkey = "vid_sessionkey"
    const val KEY_vid_type = "vid_type"
}
