/*
 * Sends a revenue event as a JSON POST to analytics/revenue.
 */
package com.galvivo.analytics

import com.galvivo.analytics.logger.LoggerImpl
import com.gcp.hiveprotocol.Protocol

/** Analytics events sent to the game's server. */
object AnalyticsImpl {

    data class AnalyticsRevenue(val marketPid: String, val price: Double, val currency: String)

    fun sendRevenueEvent(revenue: AnalyticsRevenue) {
        /**
         * Fire and forget: the caller gets nothing back, and the server's answer is only logged on
         * the request's own thread.
         */
        Protocol<Protocol<*>>("analytics/revenue")
            .setParam("market_pid", revenue.marketPid)
            .setParam("price", revenue.price)
            .setParam("currency", revenue.currency)
            .request { LoggerImpl.i("[Analytics] revenue event: ${it.result.message}") }
    }
}
