package com.teltalor.sdk.loadAd.splash

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.teltalor.sdk.datasource.bean.ErrorCodeEnum
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.splash.config.SplashConfig
import com.teltalor.standin.AdServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SplashAdTest {

    private lateinit var server: AdServer
    private lateinit var activity: Activity
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<String>()
    private val listener = object : SplashListener {
        override fun onLoaded() { events += "loaded" }
        override fun onLoadFail(adError: AdError) { events += "loadFail:${adError.code}" }
        override fun onShow() { events += "show" }
        override fun onShowFail(msg: String) { events += "showFail:$msg" }
        override fun onClick() { events += "click" }
        override fun onClose() { events += "close" }
    }

    @Before
    fun setUp() {
        server = startAdServer()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun loadSplash(codeId: String): SplashAd {
        val splash = SplashAd(activity, SplashConfig(codeId, "user-1"))
        splash.loadSplash(listener)
        // Any first callback ends the wait, loaded or loadFail alike, so loads that fail also
        // return here.
        runUntil { events.isNotEmpty() }
        return splash
    }

    @Test
    fun loadsAndShowsTheSplashAd() {
        val splash = loadSplash("splash_main")
        assertEquals(listOf("loaded"), events)
        assertTrue(splash.isReady())

        val container = FrameLayout(activity)
        splash.showAd(container)
        val ad = container.getChildAt(0) as ViewGroup
        ad.performClick()
        ad.getChildAt(1).performClick()
        assertEquals(listOf("loaded", "show", "click", "close"), events)
        assertEquals(0, container.childCount)

        // A second show after close must report not ready through onShowFail rather than show
        // again.
        splash.showAd(container)
        assertEquals("showFail:" + ErrorCodeEnum.TYPE_AD_NOT_READY.content, events.last())
    }

    @Test
    fun unknownCodeIdFailsToLoad() {
        val splash = loadSplash("unknown")
        assertEquals(listOf("loadFail:20001"), events)
        assertFalse(splash.isReady())
    }

    @Test
    fun priceAndOrderNumberComeFromTheLoad() {
        val splash = loadSplash("splash_main")
        assertEquals(720, splash.getEcpm())
        assertEquals(splash.mAdPostion!!.loadAd!!.trackId, splash.getOrderNo())
        assertEquals(32, splash.getOrderNo().length)

        // With peCk set to 0 the ecpm drops to 0, so getEcpm depends on the position data as well
        // as on the load.
        splash.mPositionData!!.peCk = 0
        assertEquals(0, splash.getEcpm())
    }

    @Test
    fun biddingResultsReachTheNetworkAndServer() {
        val splash = loadSplash("splash_main")
        splash.bindingSuccess(hashMapOf("adn" to "standin", "ecpm" to 500))
        // One win notice is expected, its prices being the splash's own 720 and then the other bid
        // of 500.
        runUntil { server.received.size == 1 }
        val win = JSONObject(server.received[0])
        assertEquals("win", win.getString("notice"))
        assertEquals("[720,500]", win.getJSONArray("prices").toString())

        splash.bindingFail(hashMapOf("adn" to "standin", "ecpm" to 1000))
        // The failure adds two bodies, a loss notice and a report, and each is looked up by its
        // content rather than by its place in received.
        runUntil { server.received.size == 3 }
        val loss = server.received.map(::JSONObject).first { it.optString("notice") == "loss" }
        assertEquals("[1000]", loss.getJSONArray("prices").toString())
        val report = server.received.map(::JSONObject).first { it.has("type") }
        assertEquals(9, report.getInt("type"))
        assertEquals("20008", report.getString("code"))
        assertEquals(splash.getOrderNo(), report.getString("trackId"))
        assertEquals(1000, report.getInt("ecpm"))
    }

    @Test
    fun destroyDropsTheRunningLoad() {
        val splash = SplashAd(activity, SplashConfig("splash_main", "user-1"))
        splash.loadSplash(listener)
        splash.destory()
        // Even after 1500 has passed, destroy must leave the listener entirely uncalled.
        runFor(1500)
        assertEquals(emptyList<String>(), events)
    }
}
