/*
 * Keeps the market the game selected and parses one entry of the server's market list.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import org.json.JSONObject

/** The purchase layer's state. */
object IAPV4Impl {
    /** The market id the game selected, 0 until it selects one. */
    var selectedMarket: Int = 0

    /** A market of the server's market list. */
    class IAPV4Market(json: String) {
        val marketId: Int
        val iapType: IAPV4.IAPV4Type
        val marketPidList: List<String>
        var licenseKey: String? = null

        init {
            val market = JSONObject(json)
            marketId = market.getInt("market_id")
            iapType = IAPV4.IAPV4Type.fromMarketId(marketId)
            val pids = market.optJSONArray("market_pid_list")
            // When market_pid_list is absent the range is empty, so pids!! is never reached and
            // the list comes out empty.
            marketPidList = (0 until (pids?.length() ?: 0)).map { pids!!.getString(it) }
        }
    }
}
