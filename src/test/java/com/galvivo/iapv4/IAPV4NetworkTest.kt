/*
 * Drives IAPV4Network against a local game server. Each test starts the provider and the server,
 * then calls the network API and waits on the main looper for the callback. It then checks both
 * the answer and the request bodies the server recorded in its queue.
 */
package com.galvivo.iapv4

import com.dranotix.jobchangers.idleUntil
import com.dranotix.jobchangers.startApp
import com.dranotix.jobchangers.startGameServer
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.gcp.hivecore.Configuration
import gameserver.GameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IAPV4NetworkTest {
    private lateinit var server: GameServer

    @Before
    fun startServer() {
        startApp()
        server = startGameServer()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Collects the market callback's values so a test can check them after waiting.
     */
    private class MarketAnswer(val result: ResultAPI?, val markets: List<IAPV4Impl.IAPV4Market>?, val selectUrl: String?)

    private fun market(pidType: String): MarketAnswer {
        var answer: MarketAnswer? = null
        /**
         * The callback's second argument is not needed here and is ignored.
         */
        IAPV4Network.market(pidType) { result, _, markets, url -> answer = MarketAnswer(result, markets, url) }
        idleUntil { answer != null }
        return answer!!
    }

    private fun product(marketId: Int, pidType: String): Pair<ResultAPI?, List<IAPV4.IAPV4Product>?> {
        // product reads the selected market, so it is set first; the request body then carries it
        // as market_id.
        IAPV4Impl.selectedMarket = marketId
        var answer: Pair<ResultAPI?, List<IAPV4.IAPV4Product>?>? = null
        IAPV4Network.product(pidType, null) { result, _, products -> answer = result to products }
        idleUntil { answer != null }
        return answer!!
    }

    /**
     * Waits up to 10 seconds for the next recorded request; !! fails the test when none arrived.
     */
    private fun nextRequest(): JSONObject = server.requests.poll(10, TimeUnit.SECONDS)!!

    /**
     * Reaches into the server's own data to find one market's product array for a pid type, so a
     * test can change what the server answers.
     */
    private fun serverProducts(marketId: Int, pidType: String) = (0 until server.data.getJSONArray("markets").length())
        .map { server.data.getJSONArray("markets").getJSONObject(it) }
        .first { it.getInt("market_id") == marketId }
        .getJSONObject("products").getJSONArray(pidType)

    @Test
    fun marketGivesTheServersMarketsReusesCachedPidListsAndDropsTheCacheOnANewCountry() {
        // nanoTime makes the country new, so the first call starts without a cache and its body
        // has no cache_date.
        Configuration.hiveCountry = "KR${System.nanoTime()}"
        val first = market("inapp")

        assertTrue(first.result!!.isSuccess())
        assertEquals(listOf(2, 3), first.markets!!.map { it.marketId })
        val oneStore = first.markets.single { it.iapType == IAPV4.IAPV4Type.ONESTORE }
        // Only market 3 gets a license key from the server's data; market 2's key stays null.
        assertEquals(server.data.getString("onestore_license_key"), oneStore.licenseKey)
        assertNull(first.markets.single { it.iapType == IAPV4.IAPV4Type.GOOGLE_PLAYSTORE }.licenseKey)
        assertEquals("http://localhost:${server.port}/market/select", first.selectUrl)
        val firstBody = nextRequest().getJSONObject("body")
        assertEquals("market", firstBody.getString("api"))
        assertFalse(firstBody.has("cache_date"))

        val second = market("inapp")
        // The second call sends cache_date as an array of two entries and still gets market 3's
        // full pid list.
        assertEquals(2, nextRequest().getJSONObject("body").getJSONArray("cache_date").length())
        assertEquals(listOf("jc.os.gem.100", "jc.os.gem.550"), second.markets!!.single { it.marketId == 3 }.marketPidList)

        // Changing the country drops the cache, so the third body again lacks cache_date.
        Configuration.hiveCountry = "JP${System.nanoTime()}"
        market("inapp")
        assertFalse(nextRequest().getJSONObject("body").has("cache_date"))
    }

    @Test
    fun marketAnswersANetworkErrorWhenTheServerIsDown() {
        // Stopping the server first makes the connection fail, which shows up as NETWORK with no
        // market list.
        server.stop()
        val answer = market("inapp")

        assertEquals(ResultAPI.NETWORK, answer.result!!.errorCode)
        assertEquals(ResultAPI.Code.IAPV4NetworkError, answer.result.code)
        assertNull(answer.markets)
    }

    @Test
    fun productGivesTheSelectedMarketsProductsAndUsesTheCacheWhileTheDateIsUnchanged() {
        val (result, products) = product(2, "inapp")

        assertTrue(result!!.isSuccess())
        assertEquals(listOf("jc.gem.100", "jc.gem.550"), products!!.map { it.marketPid })
        assertEquals(0.99, products[0].price, 0.0)
        assertEquals(2, nextRequest().getJSONObject("body").getInt("market_id"))

        val (_, cached) = product(2, "inapp")
        // The repeat request carries update_date and still yields the same two products.
        assertEquals("2026-11-02 09:00:00", nextRequest().getJSONObject("body").getString("update_date"))
        assertEquals(listOf("jc.gem.100", "jc.gem.550"), cached!!.map { it.marketPid })
    }

    @Test
    fun productSkipsAnEntryThatDoesNotParse() {
        // Appends an entry without market_pid or price. Building a product from it throws, and the
        // result stays a success that lists only the two valid products.
        serverProducts(3, "inapp").put(JSONObject().put("title", "no pid, no price"))
        val (result, products) = product(3, "inapp")

        assertTrue(result!!.isSuccess())
        assertEquals(listOf("jc.os.gem.100", "jc.os.gem.550"), products!!.map { it.marketPid })
    }

    @Test
    fun productWithoutProductsAnswersAnEmptyProductList() {
        val subs = serverProducts(2, "subs")
        // Removing the first subs entry leaves the list empty, as the empty result below shows.
        subs.remove(0)
        val (result, products) = product(2, "subs")

        // Only code is checked, since isSuccess looks at errorCode alone.
        assertEquals(ResultAPI.Code.IAPV4EmptyProductList, result!!.code)
        assertTrue(products!!.isEmpty())
    }

    @Test
    fun purchaseReachesTheServerWithItsApiAndParams() {
        // purchase takes no callback, so the test reads the request the server recorded instead.
        IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, JSONObject().put("market_pid", "jc.gem.100"))

        val request = nextRequest()
        assertEquals("/iapv4", request.getString("path"))
        val body = request.getJSONObject("body")
        assertEquals("purchase", body.getString("api"))
        assertEquals("jc.gem.100", body.getString("market_pid"))
        // appid is the package name that HiveCoreInitProvider stored.
        assertEquals("com.dranotix.jobchangers", body.getString("appid"))
        assertEquals("0.1.29", body.getString("appversion"))
    }

    @Test
    fun signatureGivesTheServersSignatureAndNullOnAFailure() {
        val signatures = mutableListOf<String?>()
        IAPV4Network.signature(IAPV4Network.REQUEST_NETWORK_API.REQUEST_SIGNATURE, JSONObject().put("market_pid", "jc.gem.100")) { signatures.add(it) }
        idleUntil { signatures.size == 1 }
        IAPV4Network.signature(IAPV4Network.REQUEST_NETWORK_API.REQUEST_SIGNATURE, JSONObject()) { signatures.add(it) }
        idleUntil { signatures.size == 2 }

        // The first signature is checked only by its length; the request without market_pid gives
        // null.
        assertEquals(44, signatures[0]!!.length)
        assertNull(signatures[1])
    }

    @Test
    fun sendAnalyticsRevenueSendsTheEventOnlyForASuccessfulPurchase() {
        val revenue = AnalyticsImpl.AnalyticsRevenue("jc.gem.550", 4.99, "USD")

        // Two calls answer true and one answers false, yet only one revenue request reaches the
        // server; the 200 ms poll shows that no second one follows.
        assertTrue(IAPV4Network.sendAnalyticsRevenue(1000503, revenue))
        assertFalse(IAPV4Network.sendAnalyticsRevenue(1000999, revenue))
        assertTrue(IAPV4Network.sendAnalyticsRevenue(0, revenue))

        val request = nextRequest()
        assertEquals("/analytics/revenue", request.getString("path"))
        assertEquals("jc.gem.550", request.getJSONObject("body").getString("market_pid"))
        assertNull(server.requests.poll(200, TimeUnit.MILLISECONDS))
    }
}
