/*
 * Holds the purchase types built from server JSON: a store enum keyed by the server's market id,
 * and a product whose constructor parses one JSON object.
 */
package com.galvivo

import org.json.JSONObject

/** The game's types for in-app purchase. */
object IAPV4 {

    /** The stores a market sells through, by the IAP v4 server's market id. */
    enum class IAPV4Type(val marketId: Int) {
        NOT_SELECTED(0),
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        ONESTORE(3);

        companion object {
            /**
             * Linear search; an unknown id such as 9 falls back to NOT_SELECTED instead of
             * throwing.
             */
            fun fromMarketId(marketId: Int): IAPV4Type = values().firstOrNull { it.marketId == marketId } ?: NOT_SELECTED
        }
    }

    /** A product of the product list; market_pid, price and currency are required. */
    open class IAPV4Product(json: String) {
        val marketPid: String
        val price: Double
        val currency: String
        val displayPrice: String
        val title: String

        init {
            val product = JSONObject(json)
            // getString and getDouble throw JSONException when the key is missing, so an entry
            // without market_pid, price or currency never becomes a product. display_price and
            // title default to an empty string.
            marketPid = product.getString("market_pid")
            price = product.getDouble("price")
            currency = product.getString("currency")
            displayPrice = product.optString("display_price")
            title = product.optString("title")
        }
    }

    /** A store's receipt of a purchase. */
    open class IAPV4Receipt
}
