package unnamed

import android.app.Activity
import android.os.Looper
import com.teltalor.sdk.datasource.bean.ErrorCodeEnum
import com.teltalor.sdk.datasource.bean.PositionData
import com.teltalor.sdk.datasource.bean.PositionData.PositionsData
import com.teltalor.sdk.datasource.bean.PostionEnum
import com.teltalor.sdk.loadAd.model.AdConfig
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.AdInfoData
import com.teltalor.sdk.loadAd.model.BinddingData
import com.teltalor.standin.AdServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import runFor
import runUntil
import startAdServer

@RunWith(RobolectricTestRunner::class)
class AdLoadControllerTest {

    private lateinit var server: AdServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = startAdServer()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun source(codeId: String, targetPrice: Int = 0, bindingType: Int = 1, platformId: String = "standin") =
        PositionsData(codeId = codeId, platformId = platformId, targetPrice = targetPrice, bindingType = bindingType)

    private fun positions(bidding: List<PositionsData>? = null, target: List<PositionsData>? = null, floor: List<PositionsData>? = null) =
        PositionData(3000, 1000, 1000, bidding, target, floor)

    /** Loads as AdLoadUtils does; gives the AdInfoData or the AdError. */
    private fun load(controller: AdLoadController, positionData: PositionData): Any {
        var result: Any? = null
        // Both lambdas write result and the wait stops at the first, so only a load's first
        // outcome is seen.
        controller.loadAd("splash_main", "track-1", activity, AdConfig("user-1"), PostionEnum.TYPE_splash.code, positionData, { result = it }) { result = it }
        runUntil { result != null }
        return result!!
    }

    private fun winner(positionData: PositionData) = (load(AdLoadController(), positionData) as AdInfoData).ad!!

    private fun errorCode(positionData: PositionData) = (load(AdLoadController(), positionData) as AdError).code

    private fun field(controller: AdLoadController, name: String): Any? =
        AdLoadController::class.java.getDeclaredField(name).apply { isAccessible = true }.get(controller)

    @Suppress("UNCHECKED_CAST")
    private fun biddingResults(controller: AdLoadController) = field(controller, "mBiddingAdSorterPostion") as List<AdInfoData>

    @Test
    fun loadsTheHighestBiddingAd() {
        // The higher-priced ad_800 wins though it is listed second, so list order does not decide
        // among bidding ads.
        val ad = winner(positions(bidding = listOf(source("ad_600", 700), source("ad_800", 500))))
        assertEquals("ad_800", ad.codeId)
        assertEquals(800, ad.price)
        assertEquals("user-1", ad.loadAd!!.userId)
        assertEquals("track-1", ad.loadAd!!.trackId)
    }

    @Test
    fun biddingAdWinsOnlyAtOrAboveItsTargetPrice() {
        // Traced: ad_600 at target 600 wins with targetPrice 600; ad_800 at target 500 wins with
        // targetPrice 800, not 500; ad_600 at target 700 fails, so the floor ad_100 loads.
        val atTarget = winner(positions(bidding = listOf(source("ad_600", 600))))
        assertEquals(600, atTarget.loadAd!!.targetPrice)
        assertEquals(800, winner(positions(bidding = listOf(source("ad_800", 500)))).loadAd!!.targetPrice)
        assertEquals("ad_100", winner(positions(bidding = listOf(source("ad_600", 700)), floor = listOf(source("ad_100")))).codeId)
    }

    @Test
    fun targetAdReplacesTheWinnerOnlyAboveItsPrice() {
        val bidding = listOf(source("ad_800", 500))
        // Against an 800 bidding winner, a target source set at 800 changes nothing, while one set
        // at 850 takes over. Without a bidding winner, a target of 900 loses to the floor.
        assertEquals("ad_800", winner(positions(bidding, target = listOf(source("ad_900", 800)))).codeId)
        assertEquals("ad_900", winner(positions(bidding, target = listOf(source("ad_900", 850)))).codeId)
        assertEquals("ad_100", winner(positions(target = listOf(source("ad_900", 900)), floor = listOf(source("ad_100")))).codeId)
    }

    @Test
    fun floorSourcesLoadInOrderUntilTheFirstFill() {
        // ad_100 wins though ad_600 follows it, so floor sources are tried in list order, past
        // no_fill, up to the first fill.
        assertEquals("ad_100", winner(positions(floor = listOf(source("no_fill"), source("ad_100"), source("ad_600")))).codeId)
    }

    @Test
    fun aSecondLoadForgetsTheFirstLoadsAds() {
        val controller = AdLoadController()
        // With one controller, each load must ignore earlier winners; the last load gives the
        // floor ad_100, not the ad_900 of the load before.
        fun codeId(positionData: PositionData) = (load(controller, positionData) as AdInfoData).ad!!.codeId
        val floor = listOf(source("ad_100"))
        assertEquals("ad_800", codeId(positions(bidding = listOf(source("ad_800", 500)))))
        assertEquals("ad_100", codeId(positions(floor = floor)))
        assertEquals("ad_900", codeId(positions(target = listOf(source("ad_900", 850)))))
        assertEquals("ad_100", codeId(positions(target = listOf(source("no_fill")), floor = floor)))
    }

    @Test
    fun emptyOrUnfilledPositionsFail() {
        // Three empty lists give the empty-position code. If every source fails, whether by no
        // fill or by a platform other than standin, the code is the all-failed one instead.
        assertEquals(ErrorCodeEnum.TYPE_Pision_Empty.code.toString(), errorCode(positions(emptyList(), emptyList(), emptyList())))
        assertEquals(ErrorCodeEnum.TYPE_ALLPision_LOAD_ERROR.code.toString(),
            errorCode(positions(bidding = listOf(source("no_fill")), floor = listOf(source("no_fill"), source("ad_800", platformId = "other")))))
    }

    @Test
    fun requestProcessRecordsEachFailedSource() {
        val controller = AdLoadController()
        load(controller, positions(bidding = listOf(source("ad_800", 500), source("no_fill"), source("ad_600", platformId = "other"))))
        // The test waits for all three records, then sorts the failures by codeId to fix their
        // order.
        runUntil { controller.getRequestProcessResult().size == 3 }
        val failed = controller.getRequestProcessResult().filter { it.isLoadSuccess == false }.sortedBy { it.codeId }
        assertEquals(listOf("ad_600", "no_fill"), failed.map { it.codeId })
        // ad_600 on platform other fails with the unknown-SDK code, and the no-fill record keeps
        // platform id standin.
        assertEquals(ErrorCodeEnum.TYPE_SDK_UNKNOWN.code.toString(), failed[0].adError!!.code)
        assertEquals("standin", failed[1].platformId)
    }

    /** Binds against the first of three bidding ads, all below their targets so that all three are collected. */
    private fun bind(bindingType: Int): Pair<List<AdPosition>, AdInfoData> {
        val controller = AdLoadController()
        // The floor ad_100 lets the load finish, since no bidding ad wins; the first collected ad
        // is then bound as winner.
        val sources = listOf(source("ad_800", 1000, bindingType), source("ad_600", 1000, bindingType), source("ad_300", 1000, bindingType))
        load(controller, positions(bidding = sources, floor = listOf(source("ad_100"))))
        val winner = biddingResults(controller)[0]
        controller.bindBiddingData(winner)
        return biddingResults(controller).map { it.ad!! } to winner
    }

    private fun priceNotice(): String {
        runUntil { server.received.isNotEmpty() }
        // single() also checks that binding sent exactly one notice.
        return JSONObject(server.received.single()).getJSONArray("prices").toString()
    }

    @Test
    fun bindingType1PricesTheWinnerAgainstTheSecond() {
        val (ads, winner) = bind(1)
        // Type 1 prices the winner's 800 against the second sorted ad's target price. Each loser
        // binds the winner's load with its own target price. Only a range is asserted for the
        // third ad's target price.
        assertEquals("[800,${ads[1].loadAd!!.targetPrice}]", priceNotice())
        for (ad in ads.drop(1)) assertEquals(BinddingData(winner.ad!!.loadAd, ad.loadAd!!.targetPrice), ad.bindingData)
        assertTrue(ads[2].loadAd!!.targetPrice in 900..1099)
    }

    @Test
    fun bindingType3PricesTheWinnerAgainstTheFirstSorted() {
        val (ads, winner) = bind(3)
        // Type 3 compares against the first sorted ad instead, and binds every ad, the winner
        // included.
        assertEquals("[800,${ads[0].loadAd!!.targetPrice}]", priceNotice())
        for (ad in ads) assertEquals(BinddingData(winner.ad!!.loadAd, ad.loadAd!!.targetPrice), ad.bindingData)
    }

    @Test
    fun withoutWinnerEachAdBindsItsOwnPrice() {
        // The first ad at its target ends the bidding, so each load has one bidding ad
        for ((codeId, prices) in listOf("ad_800" to 800..800, "ad_300" to 450..549)) {
            val controller = AdLoadController()
            load(controller, positions(bidding = listOf(source(codeId, 500))))
            // With a null winner each ad binds its own load. ad_800 binds at exactly 800 and
            // ad_300 at 450 to 549, and no notice reaches the server.
            controller.bindBiddingData(null)
            val ad = biddingResults(controller).single().ad!!
            assertEquals(ad.loadAd, ad.bindingData!!.mAdLoad)
            assertTrue(ad.bindingData!!.ECPM!! in prices)
        }
        runFor(100)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun destroyDropsTheRunningLoad() {
        val controller = AdLoadController()
        var result: Any? = null
        var crash: Throwable? = null
        // An uncaught exception on any thread after destroy lands in crash and is asserted on, not
        // lost.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> crash = throwable }
        // Draining first leaves the load's own post as the next main-looper task.
        shadowOf(Looper.getMainLooper()).idle()
        controller.loadAd("splash_main", "track-1", activity, null, PostionEnum.TYPE_splash.code, positions(bidding = listOf(source("ad_800")), target = listOf(source("ad_900"))), { result = it }) { result = it }
        // Starts the load, which then awaits its bidding source
        shadowOf(Looper.getMainLooper()).runOneTask()
        controller.destroy()
        runFor(1500)
        // The handler is reset before the asserts, so a failing assert cannot leave it set for
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(result)
        assertNull(crash)
        assertNull(field(controller, "targetScope"))
    }

    @Test
    fun silentSourceEndsOnceAfterTotalTime() {
        val silent = object : AdPosition() {
            override fun load(callback: PositionAdCallback) {}
            override fun isReady() = false
            override fun show() {}
        }
        val outcomes = mutableListOf<String>()
        // The error lambda records the code and isDelayComplete; 200 is this callback's total
        // time.
        val callback = PositionAdCallback({ outcomes += "loaded" }, { _, _, adError, isDelayComplete -> outcomes += "${adError.code}:$isDelayComplete" }, 200)
        callback.start(silent)
        // At 100 of 200 nothing has ended. By 300 the timeout has fired with isDelayComplete true,
        // and the late onLoad adds nothing, so the outcome comes once.
        runFor(100)
        assertTrue(outcomes.isEmpty())
        runFor(200)
        callback.onLoad(silent)
        assertEquals(listOf("${ErrorCodeEnum.TYPE_LOAD_TIMEOUT.code}:true"), outcomes)
    }
}
