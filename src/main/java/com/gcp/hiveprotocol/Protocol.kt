/*
 * Sends one JSON POST per object on a new thread. Callers add fields with setParam, call request,
 * and get the same object back in the callback with result and body filled in. Subclasses hook
 * onResponse, which runs before the callback, and pass themselves as T so the callback receives
 * their own type.
 */
package com.gcp.hiveprotocol

import com.gcp.hivecore.Configuration
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * One request to the game's server at Configuration.serverUrl + path: setParam collects the JSON
 * body, request posts it off the main thread and calls back on that thread with this request,
 * its result and body set.
 */
open class Protocol<T>(private val path: String) {

    /** The transport's outcome: code 0 when the server answered with a JSON body. */
    class Result(val code: Int, val message: String) {
        fun isSuccess(): Boolean = code == 0
    }

    private val params = JSONObject()
    var result = Result(-1, "not requested")
        private set
    var body: JSONObject? = null
        private set

    /**
     * Returns this for chaining; under org.json, a null value removes the key.
     */
    fun setParam(key: String, value: Any?) = apply { params.put(key, value) }

    /** Runs on the request's thread once result and body are set. */
    protected open fun onResponse() {}

    fun request(callback: (T) -> Unit) {
        Thread({
            try {
                val connection = URL(Configuration.serverUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(params.toString().toByteArray()) }
                // Any 2xx status counts: 204 / 100 is 2, while 404 / 100 is 4. A 2xx whose body is
                // not a JSON object throws in the parser, which leaves body null and the code at
                // -1.
                if (connection.responseCode / 100 == 2) {
                    body = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    result = Result(0, connection.responseMessage ?: "OK")
                } else {
                    result = Result(connection.responseCode, "HTTP ${connection.responseCode} ${connection.responseMessage}")
                }
                connection.disconnect()
            } catch (e: Exception) {
                result = Result(-1, e.toString())
            }
            // Reached both on success and on every caught failure, so a failed request still calls
            // back.
            onResponse()
            @Suppress("UNCHECKED_CAST")
            callback(this as T)
        }, "HiveProtocol-$path").start()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 15000

        /**
         * Makes a T through its no-argument constructor, so invoke<Market>() gives a new Market.
         */
        inline fun <reified T : Protocol<T>> invoke(): T = T::class.java.getDeclaredConstructor().newInstance()
    }
}
