/*
 * Sends the in-app purchase v4 requests for markets, products, purchases and signatures, and keeps
 * a file-backed cache of market and product lists. Every request starts from setBasePostBody,
 * which adds the app, device and account fields; callers' extra JSON keys are added after it. The
 * market and product calls send the update dates of their cached data. When a returned update date
 * matches the cached one, they reuse the cached lists and then store the merged result back. Their
 * callbacks, and the signature callback, are posted to the main looper. The purchase call only
 * logs its response.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.gcp.hivecore.Configuration
import com.gcp.hivecore.HiveCoreInitProvider
import com.gcp.hivecore.HiveKeys
import com.gcp.hiveprotocol.Protocol
import com.gcp.hiveprotocol.iapv4.IapV4
import com.gcp.hiveprotocol.iapv4.Market
import com.gcp.hiveprotocol.iapv4.Product
import com.gcp.hiveprotocol.iapv4.Purchase
import com.gcp.hiveprotocol.iapv4.Signature
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Random

internal object IAPV4Network {

    /**
     * Each value string is sent as the api parameter by setBasePostBody, so it names the server
     * command.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase"),
        REQUEST_SIGNATURE("signature")
    }

    private const val iapv4CacheFileName = "hiveiapv4cache.dat"
    /**
     * Shared by every method below. It is a var because market deletes the file when the Hive
     * country changes and then opens a fresh Property on the same name.
     */
    private var iapv4CacheProperty = Property(iapv4CacheFileName)

    /**
     * Runs its check on a new thread, so the callback fires on that worker thread, not the
     * caller's. It reports false when the Play Store package is missing; otherwise it reports what
     * Android.isGooglePlayServicesAvailable returns.
     */
    private fun checkGoogleService(context: Context, callback: (Boolean) -> Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")

        Thread {
            val packageManager = context.packageManager
            var updateNeed = false
            try {
                packageManager.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                updateNeed = true
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
            }
            if (!updateNeed) {
                val result = Android.isGooglePlayServicesAvailable(context)
                LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $result")
                callback(result)
            } else {
                callback(false)
            }
        }.start()

    }

    /**
     * Requests the market list for pidType. The work runs inside the checkGoogleService callback,
     * so cache access and request setup happen on that worker thread. On success it merges cached
     * pid lists into markets whose update date is unchanged, builds IAPV4Market objects and
     * rewrites the cache. The callback receives the result, the raw Market request, the market
     * list and the market select URL.
     */
    fun market(pidType: String, callback: (ResultAPI?, Market?, ArrayList<IAPV4Impl.IAPV4Market>?, String?) -> Unit) {
            val request = Protocol.invoke<Market>()
            val handler = Handler(Looper.getMainLooper())
            val appContext = HiveCoreInitProvider.getInitContext()
            // A value from 0 to 99998 that only tags this call's log lines; two calls may share
            // one.
            val requestCode = Random().nextInt(99999)
            checkGoogleService(appContext) { isGoogleServiceAvailable ->
                LoggerImpl.i("[HiveIAPNetwork] [$requestCode] internalRequestNetwork")
                // drop the whole cache when the Hive country has changed
                val cachedHiveCountry = iapv4CacheProperty.getValue("iapv4.cached_hive_country")
                // A missing stored country reads as null, so the cache is also dropped when the
                // stored country is absent and Configuration.hiveCountry is not null. This removes
                // product caches too, since they live in the same file.
                if (cachedHiveCountry != Configuration.hiveCountry) {
                    LoggerImpl.d("[HiveIAPNetwork] [$requestCode] changed cache hive country: $cachedHiveCountry")
                    iapv4CacheProperty.deletePropertyFile()
                    iapv4CacheProperty = Property(iapv4CacheFileName)
                }

                var cachedMarketList: JSONArray? = null
                // The cache key includes pidType. An unparseable value is removed and written out
                // at once, so the next call does not parse it again; cachedMarketList then stays
                // null.
                iapv4CacheProperty.getValue("iapv4.cached_market_pid_list_$pidType")?.let { cachedString ->
                    runCatching { JSONArray(cachedString) }
                        .onFailure {
                            iapv4CacheProperty.removeValue("iapv4.cached_market_pid_list_$pidType")
                            iapv4CacheProperty.writeProperties()
                        }
                        .onSuccess {
                            cachedMarketList = it
                        }
                    LoggerImpl.d("[HiveIAPNetwork] [$requestCode] cachedMarketList: $cachedMarketList")
                }

                var savedUpdateDate: JSONArray? = null
                runCatching {
                    // send only market ids and update dates: strip the pid lists from a copy
                    cachedMarketList?.let { _cachedMarketList ->
                        savedUpdateDate = JSONArray(_cachedMarketList.toString()).also { updateDateList ->
                            updateDateList.length().takeIf { it > 0 }?.let { length ->
                                for (i in 0 until length) {
                                    // A non-object entry makes optJSONObject return null and this
                                    // line throw. The assignment above then never completes, so
                                    // savedUpdateDate stays null and no cache date is sent.
                                    updateDateList.optJSONObject(i).remove("market_pid_list")
                                }
                            }
                        }
                    }
                }.onFailure {
                    LoggerImpl.w("[HiveIAPNetwork] [$requestCode] market savedUpdateDate exception: $it")
                }
                LoggerImpl.d("[HiveIAPNetwork] [$requestCode] market savedUpdateDate: $savedUpdateDate")

                request.setBasePostBody(REQUEST_NETWORK_API.REQUEST_MARKET)
                request.setParam(HiveKeys.KEY_market_pid_type, pidType)
                request.setParam(HiveKeys.KEY_google_service_available, isGoogleServiceAvailable)
                request.setParam(HiveKeys.KEY_ios_service_available, false)

                // With no usable cache, the cache_date parameter is left out entirely.
                savedUpdateDate?.let { request.setParam(HiveKeys.KEY_cache_date, it) }

                request.request {
                    var resultAPI: ResultAPI? = null
                    var marketList: ArrayList<IAPV4Impl.IAPV4Market>? = null
                    var marketSelectUrl: String? = null

                    // On a non-success response, resultAPI stays null and both lists stay null, so
                    // the callback gets only the error mapped by toResultAPI.
                    if (it.response.isSuccess()) {
                        try {
                            val networkMarketList = it.response.contentJSONObject.optJSONArray("market_list")

                            // An absent market_list is an error, but an empty array is not: it
                            // yields an empty list and overwrites the cache with [].
                            if (networkMarketList != null) {
                                networkMarketList.let { _networkMarketList ->
                                    marketList = ArrayList()
                                    _networkMarketList.length().takeIf { it > 0 }?.let { length ->
                                        for (i in 0 until length) {
                                            // reuse the cached pid list when the market's update date is unchanged
                                            cachedMarketList?.let {
                                                val marketId = _networkMarketList.getJSONObject(i).optInt("market_id")
                                                val marketUpdateDate = _networkMarketList.getJSONObject(i).optString("update_date")
                                                // Every cached entry is scanned and matched by
                                                // market_id; optInt gives 0 for a missing id. For
                                                // example, network {market_id:2,update_date:"x"}
                                                // against cached
                                                // {market_id:2,update_date:"x",market_pid_list:[...]}
                                                // gains the cached pid list. A blank date never
                                                // reuses one, and a matching entry replaces any pid
                                                // list the response already had.
                                                for (j in 0 until it.length()) {
                                                    val cachedMarketId = it.optJSONObject(j)?.optInt("market_id")
                                                    val cachedMarketUpdateDate = it.optJSONObject(j)?.optString("update_date")
                                                    val cachedMarketPidList = it.optJSONObject(j)?.optJSONArray("market_pid_list")
                                                    if (marketId == cachedMarketId) {
                                                        if(marketUpdateDate.isNotBlank() && (marketUpdateDate == cachedMarketUpdateDate) && cachedMarketPidList != null) {
                                                            _networkMarketList.getJSONObject(i).put("market_pid_list", cachedMarketPidList)
                                                        }
                                                    }
                                                }
                                            }

                                            // The market is built from the merged entry. A
                                            // ONESTORE market also takes the response's top-level
                                            // onestore_license_key, or "" when it is absent.
                                            IAPV4Impl.IAPV4Market(_networkMarketList.getJSONObject(i).toString()).let { market ->
                                                if (market.iapType == IAPV4.IAPV4Type.ONESTORE) {
                                                    val licenseKey = it.response.contentJSONObject.optString("onestore_license_key")
                                                    market.licenseKey = licenseKey
                                                }
                                                marketList?.add(market)
                                            }
                                        }
                                    }
                                    // The merged list, including restored pid lists, is what gets
                                    // cached, so a later call with the same update dates can
                                    // restore them again.
                                    iapv4CacheProperty.setValue("iapv4.cached_hive_country", Configuration.hiveCountry)
                                    iapv4CacheProperty.setValue("iapv4.cached_market_pid_list_$pidType", _networkMarketList.toString())
                                    iapv4CacheProperty.writeProperties()
                                }
                            } else {
                                resultAPI = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4EmptyMarketList,
                                    "market list is empty"
                                )
                            }

                            // This is read even after the empty-list error above; optString yields
                            // "" when the field is absent.
                            marketSelectUrl = it.response.contentJSONObject.optString("market_select_url")
                        } catch (e: Exception) {
                            // A parse failure partway through leaves marketList partly filled, and
                            // that partial list is still passed to the callback with this error.
                            val exceptionString = "create ResponseMarket Exception: $e, \noriginal: ${it.response}"
                            LoggerImpl.w(exceptionString)
                            resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, exceptionString)
                        }
                    } // else : error
                    // post to main thread
                    handler.post {
                        // A null resultAPI means no local error was set, so the result comes from
                        // the response's own code.
                        callback(
                            resultAPI ?: it.response.toResultAPI(),
                            it,
                            marketList,
                            marketSelectUrl
                        )
                    }
                }
            }
    }

    /**
     * Requests the product list for the selected market and pidType. Its cache keys include
     * IAPV4Impl.selectedMarket as read at call time. Unlike market, it never compares the cached
     * Hive country before using the cache.
     */
    fun product(pidType: String, jsonObj: JSONObject?, callback: (ResultAPI?, Product?, ArrayList<IAPV4.IAPV4Product>?) -> Unit) {
            val request = Protocol.invoke<Product>()
            val handler = Handler(Looper.getMainLooper())
            val requestCode = Random().nextInt(99999)
            LoggerImpl.i("[HiveIAPNetwork] [$requestCode] internalRequestNetwork")

            var cachedProductList: JSONArray? = null
            iapv4CacheProperty.getValue("iapv4.cached_product_list_${IAPV4Impl.selectedMarket}_$pidType")?.let { cachedString ->
                runCatching { JSONArray(cachedString) }
                    .onFailure {
                        iapv4CacheProperty.removeValue("iapv4.cached_product_list_${IAPV4Impl.selectedMarket}_$pidType")
                        iapv4CacheProperty.writeProperties()
                    }
                    .onSuccess {
                        cachedProductList = it
                    }
                LoggerImpl.d("[HiveIAPNetwork] [$requestCode] cachedProductList: $cachedProductList")
            }

            // The saved date has its own key and is sent as update_date only when present.
            val savedUpdateDate = iapv4CacheProperty.getValue("iapv4.product_list_update_date_${IAPV4Impl.selectedMarket}_$pidType")
            LoggerImpl.d("[HiveIAPNetwork] [$requestCode] product savedUpdateDate: $savedUpdateDate")

            request.setBasePostBody(REQUEST_NETWORK_API.REQUEST_PRODUCT)
            request.setParam(HiveKeys.KEY_market_pid_type, pidType)

            savedUpdateDate?.let { request.setParam(HiveKeys.KEY_update_date, it) }
            // Caller keys are set after the base body, so a key the base body also uses is set a
            // second time.
            jsonObj?.let { json ->
                for (key in json.keys()) {
                    request.setParam(key, json.opt(key))
                }
            }

            request.request {
                var resultAPI: ResultAPI? = null
                var productList: ArrayList<IAPV4.IAPV4Product>? = null

                if (it.response.isSuccess()) {
                    try {
                        val networkProductList = it.response.contentJSONObject.optJSONArray("product_list")
                        val updateDate = it.response.contentJSONObject.optString("update_date")

                        // the cached list is still valid while the update date is unchanged
                        val resultJSONArray: JSONArray? = cachedProductList.takeIf {
                            updateDate.isNotBlank() && (updateDate == savedUpdateDate)
                        } ?: networkProductList

                        if (resultJSONArray != null) {
                            val listLength = resultJSONArray.length()
                            productList = ArrayList()

                            for (i in 0 until listLength) {
                                // Entries that fail to parse are logged and skipped. If every
                                // entry fails, the list is empty and the error below is returned.
                                runCatching { IAPV4.IAPV4Product(resultJSONArray.getJSONObject(i).toString()) }
                                    .onFailure { LoggerImpl.e("create IAPV4Product Exception: $it") }
                                    .onSuccess { product -> productList?.add(product) }
                            }
                            if (productList.isEmpty()) {
                                resultAPI = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4EmptyProductList,
                                    "product info is empty"
                                )
                            } else {
                                // The cache is only rewritten when at least one product parsed.
                                // The list and its date are stored together, so the next request
                                // can reuse this list.
                                iapv4CacheProperty.setValue("iapv4.cached_hive_country", Configuration.hiveCountry)
                                iapv4CacheProperty.setValue(
                                    "iapv4.cached_product_list_${IAPV4Impl.selectedMarket}_$pidType",
                                    resultJSONArray.toString()
                                )
                                iapv4CacheProperty.setValue(
                                    "iapv4.product_list_update_date_${IAPV4Impl.selectedMarket}_$pidType",
                                    updateDate
                                )
                                iapv4CacheProperty.writeProperties()
                            }
                        } else {
                            // Reached when the cache was not usable and the response had no
                            // product_list.
                            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList, "product info is empty")
                        }
                    } catch (e: Exception) {
                        val exceptionString = "create ResponseProduct Exception: $e, \noriginal: ${it.response}"
                        LoggerImpl.w(exceptionString)
                        resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, exceptionString)
                    }
                } // else : error
                // post to main thread
                handler.post {
                    callback(
                        resultAPI ?: it.response.toResultAPI(),
                        it,
                        productList
                    )
                }
            }
    }

    /**
     * Sends a purchase-side command chosen by the caller and only logs the mapped response.
     * Nothing is returned or called back, and iapV4Receipt only sets the hasReceipt flag in that
     * log line.
     */
    fun purchase(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, iapV4Receipt: IAPV4.IAPV4Receipt? = null) {
        val request = Protocol.invoke<Purchase>()
        request.setBasePostBody(requestCmd)
        jsonObj?.let { json ->
            for (key in json.keys()) {
                request.setParam(key, json.opt(key))
            }
        }
        request.request {
            LoggerImpl.i("[HiveIAPNetwork] ${requestCmd.value} response: ${it.response.toResultAPI()}, hasReceipt: ${iapV4Receipt != null}")
        }
    }

    /**
     * Delivers the signature on the main looper. It is null when the response is not a success,
     * and "" when a successful response lacks the field.
     */
    fun signature(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, callback: (String?) -> Unit) {
        val request = Protocol.invoke<Signature>()
        val handler = Handler(Looper.getMainLooper())
        request.setBasePostBody(requestCmd)
        jsonObj?.let { json ->
            for (key in json.keys()) {
                request.setParam(key, json.opt(key))
            }
        }
        request.request {
            val signature = if (it.response.isSuccess()) it.response.contentJSONObject.optString("signature") else null
            // post to main thread
            handler.post { callback(signature) }
        }
    }

    /**
     * Returns true for 0, 1000503 and 1000512 and false for any other code. Only 0 sends a revenue
     * event, and only when analyticsRevenue is not null.
     */
    internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue?) : Boolean {
        LoggerImpl.dL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")

        return when (iapV4Result) {
            // accepted result codes that send no revenue event
            1000503 -> {
                true
            }
            1000512 -> {
                true
            }
            // purchase succeeded: send the revenue event
            0 -> {
                analyticsRevenue?.let { AnalyticsImpl.sendRevenueEvent(it) }
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Adds the fields common to every request and returns the same Protocol through apply. The
     * api_ver value is always 2.
     */
    private fun Protocol<*>.setBasePostBody(requestCmd: REQUEST_NETWORK_API) = apply {
        LoggerImpl.i("[HiveIAPNetwork] basePostBody")

        val userModel = HiveLifecycle.account

        setParam(HiveKeys.KEY_api, requestCmd.value)
        // A selectedMarket of 0 is sent as JSON null rather than 0.
        setParam(HiveKeys.KEY_market_id, if (IAPV4Impl.selectedMarket == 0) JSONObject.NULL else IAPV4Impl.selectedMarket)
        setParam(HiveKeys.KEY_appid, Configuration.appId)
        setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
        setParam(HiveKeys.KEY_did, userModel.did)
        setParam(HiveKeys.KEY_country, Android.getCountry())
        setParam(HiveKeys.KEY_vid_type, userModel.vidType)
        setParam(HiveKeys.KEY_vid, userModel.vid)
        // fall back to the uid when there is no vid
        if (userModel.vid.isNullOrBlank()) {
            if (!userModel.uid.isNullOrBlank()) {
                setParam(HiveKeys.KEY_vid, userModel.uid)
            }
        }
        setParam(HiveKeys.KEY_uid, userModel.uid)
        setParam(HiveKeys.KEY_vid_sessionkey, userModel.accessToken)
        setParam(HiveKeys.KEY_uid_sessionkey, userModel.uidSession)
        setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
        setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
        setParam(HiveKeys.KEY_api_ver, 2)
    }

    /**
     * Maps the response code. A value of -1 gives a network error carrying the transport message,
     * 0 gives success, and any other code gives a server response error carrying the server's
     * message.
     */
    private fun IapV4.IapV4Response.toResultAPI(): ResultAPI {
        return when (this.iapV4Result) {
            -1 -> {
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, this.result.message)
            }
            0 -> {
                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, this.iapV4ResultMsg)
            }
            else -> {
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ServerResponseError, this.iapV4ResultMsg)
            }
        }
    }

}
