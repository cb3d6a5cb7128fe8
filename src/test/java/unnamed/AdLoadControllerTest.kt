package unnamed

import android.app.Activity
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
        controller.loadAd("splash_main", "track-1", activity, AdConfig("user-1"), PostionEnum.TYPE_splash.code, positionData, { result = it }) { result = it }
        runUntil { result != null }
        return result!!
    }

    private fun winner(positionData: PositionData) = (load(AdLoadController(), positionData) as AdInfoData).ad!!

    private fun errorCode(positionData: PositionData) = (load(AdLoadController(), positionData) as AdError).code

    @Suppress("UNCHECKED_CAST")
    private fun biddingResults(controller: AdLoadController) = AdLoadController::class.java.getDeclaredField("mBiddingAdSorterPostion")
        .apply { isAccessible = true }.get(controller) as List<AdInfoData>

    @Test
    fun loadsTheHighestBiddingAd() {
        val ad = winner(positions(bidding = listOf(source("ad_600", 500), source("ad_800", 500))))
        assertEquals("ad_800", ad.codeId)
        assertEquals(800, ad.price)
        assertEquals("user-1", ad.loadAd!!.userId)
        assertEquals("track-1", ad.loadAd!!.trackId)
    }

    @Test
    fun biddingAdWinsOnlyAtOrAboveItsTargetPrice() {
        val atTarget = winner(positions(bidding = listOf(source("ad_600", 600))))
        assertEquals(600, atTarget.loadAd!!.targetPrice)
        assertEquals(800, winner(positions(bidding = listOf(source("ad_800", 500)))).loadAd!!.targetPrice)
        assertEquals("ad_100", winner(positions(bidding = listOf(source("ad_600", 700)), floor = listOf(source("ad_100")))).codeId)
    }

    @Test
    fun targetAdReplacesTheWinnerOnlyAboveItsPrice() {
        val bidding = listOf(source("ad_800", 500))
        assertEquals("ad_800", winner(positions(bidding, target = listOf(source("ad_900", 800)))).codeId)
        assertEquals("ad_900", winner(positions(bidding, target = listOf(source("ad_900", 850)))).codeId)
        assertEquals("ad_100", winner(positions(target = listOf(source("ad_900", 900)), floor = listOf(source("ad_100")))).codeId)
    }

    @Test
    fun floorSourcesLoadInOrderUntilTheFirstFill() {
        assertEquals("ad_100", winner(positions(floor = listOf(source("no_fill"), source("ad_100"), source("ad_600")))).codeId)
    }

    @Test
    fun emptyOrUnfilledPositionsFail() {
        assertEquals(ErrorCodeEnum.TYPE_Pision_Empty.code.toString(), errorCode(positions(emptyList(), emptyList(), emptyList())))
        assertEquals(ErrorCodeEnum.TYPE_ALLPision_LOAD_ERROR.code.toString(),
            errorCode(positions(bidding = listOf(source("no_fill")), floor = listOf(source("no_fill"), source("ad_800", platformId = "other")))))
    }

    @Test
    fun requestProcessRecordsEachFailedSource() {
        val controller = AdLoadController()
        load(controller, positions(bidding = listOf(source("ad_800", 500), source("no_fill"), source("ad_600", platformId = "other"))))
        val failed = controller.getRequestProcessResult().filter { it.isLoadSuccess == false }.sortedBy { it.codeId }
        assertEquals(3, controller.getRequestProcessResult().size)
        assertEquals(listOf("ad_600", "no_fill"), failed.map { it.codeId })
        assertEquals(ErrorCodeEnum.TYPE_SDK_UNKNOWN.code.toString(), failed[0].adError!!.code)
        assertEquals("standin", failed[1].platformId)
    }

    private fun bind(bindingType: Int): Pair<AdLoadController, AdInfoData> {
        val controller = AdLoadController()
        val sources = listOf(source("ad_800", 500, bindingType), source("ad_600", 500, bindingType), source("ad_300", 500, bindingType))
        val winner = load(controller, positions(bidding = sources)) as AdInfoData
        controller.bindBiddingData(winner)
        return controller to winner
    }

    private fun priceNotice(): String {
        runUntil { server.received.isNotEmpty() }
        return JSONObject(server.received.single()).getJSONArray("prices").toString()
    }

    @Test
    fun bindingType1PricesTheWinnerAgainstTheSecond() {
        val (controller, winner) = bind(1)
        assertEquals("[800,600]", priceNotice())
        val (second, third) = biddingResults(controller).drop(1).map { it.ad!!.bindingData!! }
        assertEquals(BinddingData(winner.ad!!.loadAd, 800), second)
        assertEquals(winner.ad!!.loadAd, third.mAdLoad)
        assertTrue(third.ECPM!! in 450..549)
    }

    @Test
    fun bindingType3PricesTheWinnerAgainstTheFirstSorted() {
        val (controller, winner) = bind(3)
        assertEquals("[800,800]", priceNotice())
        assertEquals(BinddingData(winner.ad!!.loadAd, 800), biddingResults(controller)[1].ad!!.bindingData)
    }

    @Test
    fun withoutWinnerEachAdBindsItsOwnPrice() {
        val controller = AdLoadController()
        load(controller, positions(bidding = listOf(source("ad_800", 500), source("ad_300", 500))))
        controller.bindBiddingData(null)
        val (first, second) = biddingResults(controller).map { it.ad!! }
        assertEquals(BinddingData(first.loadAd, 800), first.bindingData)
        assertEquals(second.loadAd, second.bindingData!!.mAdLoad)
        assertTrue(second.bindingData!!.ECPM!! in 450..549)
        runFor(100)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun destroyDropsTheRunningLoad() {
        val controller = AdLoadController()
        var result: Any? = null
        var crash: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> crash = throwable }
        controller.loadAd("splash_main", "track-1", activity, null, PostionEnum.TYPE_splash.code, positions(bidding = listOf(source("ad_800"))), { result = it }) { result = it }
        runFor(10)
        controller.destroy()
        runFor(1500)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(result)
        assertNull(crash)
    }

    @Test
    fun silentSourceEndsOnceAfterTotalTime() {
        val silent = object : AdPosition() {
            override fun load(callback: PositionAdCallback) {}
            override fun isReady() = false
            override fun show() {}
        }
        val outcomes = mutableListOf<String>()
        val callback = PositionAdCallback({ outcomes += "loaded" }, { _, _, adError, isDelayComplete -> outcomes += "${adError.code}:$isDelayComplete" }, 200)
        callback.start(silent)
        runFor(100)
        assertTrue(outcomes.isEmpty())
        runFor(200)
        callback.onLoad(silent)
        assertEquals(listOf("${ErrorCodeEnum.TYPE_LOAD_TIMEOUT.code}:true"), outcomes)
    }
}
