/*
 * Turns a JSON object into a POST to the social server and reports the outcome back on the main
 * thread.
 */
package com.galvivo.social

import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.gcp.hiveprotocol.Protocol
import org.json.JSONObject

/** Requests to the Hive social server. */
object SocialHiveImpl {

    /**
     * Posts json to the social server's path; the listener is answered on the main thread with
     * the server's JSON, or null when the transport failed.
     */
    fun asyncRequest(path: String, json: JSONObject, listener: SocialHive.AsyncRequestListener) {
        val handler = Handler(Looper.getMainLooper())
        val request = Protocol<Protocol<*>>(path)
        for (key in json.keys()) {
            // Copies each top-level field into the request body unchanged.
            request.setParam(key, json.opt(key))
        }
        request.request {
            val body = it.body
            // A transport failure gives NETWORK. A body with result 0 gives success. Anything
            // else, including a body without result, gives RESPONSE_FAIL with the server's
            // result_msg.
            val resultAPI = when {
                body == null -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.SocialHiveNetworkError, it.result.message)
                body.optInt("result", -1) == 0 -> ResultAPI()
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHiveResponseFail, body.optString("result_msg"))
            }
            // The body reaches the listener even when the result is a failure.
            handler.post { listener.onComplete(resultAPI, body) }
        }
    }
}
