/*
 * Gives every IAP v4 request the iapv4 path and an IapV4Response built from the transport result
 * and body. onResponse replaces that response before the callback runs.
 */
package com.gcp.hiveprotocol.iapv4

import com.gcp.hiveprotocol.Protocol
import org.json.JSONObject

/**
 * A request to the IAP v4 server; the body's api field says which. The server answers a JSON
 * object with its result code under "result" and its message under "result_msg".
 */
abstract class IapV4<T> : Protocol<T>("iapv4") {

    class IapV4Response(val result: Protocol.Result, body: JSONObject?) {
        val contentJSONObject: JSONObject = body ?: JSONObject()

        /** The server's result code, or -1 when the transport failed. */
        val iapV4Result: Int = if (result.isSuccess()) contentJSONObject.optInt("result", -1) else -1

        val iapV4ResultMsg: String = contentJSONObject.optString("result_msg")

        /**
         * optInt also yields -1 when the body lacks result, so only an explicit result of 0 is a
         * success.
         */
        fun isSuccess(): Boolean = iapV4Result == 0

        override fun toString(): String = if (result.isSuccess()) contentJSONObject.toString() else result.message
    }

    /**
     * Built when the object is made, from the not-requested result, so before an answer arrives
     * iapV4Result is -1.
     */
    var response = IapV4Response(result, null)
        private set

    override fun onResponse() {
        response = IapV4Response(result, body)
    }
}
