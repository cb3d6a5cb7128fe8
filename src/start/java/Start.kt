/*
 * Runs one host session end to end under Robolectric. The engine side initialises compliance, logs
 * in by accepting a dialog and gives an age answer. It then checks and submits a payment and
 * exits, printing each JSON result. The app side loads a splash ad from the local ad server, shows
 * it in the activity's container, clicks it twice and cleans up. Each asynchronous step is waited
 * for by running the main looper, since results appear only after posted work runs.
 */
import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.raltarix.taptapantiaddiction.TapTapAntiAddictionBridge as AntiAddiction
import com.raltarix.taptaplogin.TapTapLoginBridge as Login
import com.teltalor.sdk.loadAd.AdLoadUtils
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.splash.SplashAd
import com.teltalor.sdk.loadAd.splash.SplashListener
import com.teltalor.sdk.loadAd.splash.config.SplashConfig
import com.teltalor.standin.AdServer
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start: does the hosts' part under Robolectric, which stands for Android. It calls the TapTap
 * bridges as the game engine does, answering the stand-in's dialogs as a player, then loads and
 * shows a splash ad as an app does, with the stand-in ad server on 127.0.0.1. Run: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    /** Runs the main looper, as Android would, until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // There is no time limit. Each round idles 10 ms of looper time and sleeps 10 ms of real
        // time, so both posted work and worker threads advance.
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun events() {
        // Drains the queued compliance events; an empty string means none are left.
        var event = AntiAddiction.consumeNextComplianceEventJson()
        while (event.isNotEmpty()) {
            println("compliance event: $event")
            event = AntiAddiction.consumeNextComplianceEventJson()
        }
    }

    @Test
    fun start() {
        val server = AdServer("stubs/ad-server.json")
        // Set before the splash load, because AdLoadUtils reads this property on each request.
        System.setProperty(AdLoadUtils.SERVER_URL_PROPERTY, server.url())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)

        // The game engine's part
        println("init: " + AntiAddiction.initTapTapSdkWithCompliance(activity, "demo-client", "demo-token", "CN", 0, false, true, false)
                + " " + AntiAddiction.getLastInitResultJson())
        AntiAddiction.registerComplianceCallback()
        Login.loginWithScopes(activity, "public_profile, user_friends")
        // The login bridge asks by dialog; the positive button grants the login.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { Login.getLoginStatus() != "pending" }
        println("login: " + Login.getLoginStatus())
        val login = JSONObject(Login.consumeLoginResultJson())
        println("login result: $login")

        AntiAddiction.startup(activity, login.getJSONObject("account").getString("open_id"))
        waitFor { ShadowAlertDialog.getLatestAlertDialog().isShowing }
        // Item 1 of the age dialog; in the tests this item gives age range 16.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        events()
        // In the tests, with that age range, 100 is allowed and 101 is refused, so 60 falls within
        // the limit.
        AntiAddiction.checkPaymentLimit(activity, 60)
        waitFor { AntiAddiction.getPaymentCheckStatus() != "pending" }
        println("payment check: " + AntiAddiction.getPaymentCheckStatus() + " " + AntiAddiction.consumePaymentCheckResultJson())
        AntiAddiction.submitPayment(60)
        waitFor { AntiAddiction.getPaymentSubmitStatus() != "pending" }
        println("payment submit: " + AntiAddiction.getPaymentSubmitStatus() + " " + AntiAddiction.consumePaymentSubmitResultJson())
        println("age range: " + AntiAddiction.getAgeRange() + ", remaining time: " + AntiAddiction.getRemainingTime() + " s")
        AntiAddiction.exit()
        // Runs the work that exit posted, so its events are queued before they are drained.
        shadowOf(Looper.getMainLooper()).idle()
        events()

        // The app's part
        var loaded: Boolean? = null
        val splash = SplashAd(activity, SplashConfig("splash_main", "player-1"))
        splash.loadSplash(object : SplashListener {
            override fun onLoaded() { loaded = true; println("splash: loaded") }
            override fun onLoadFail(adError: AdError) { loaded = false; println("splash: load failed $adError") }
            override fun onShow() = println("splash: shown")
            override fun onShowFail(msg: String) = println("splash: show failed $msg")
            override fun onClick() = println("splash: clicked")
            override fun onClose() = println("splash: closed")
        })
        // Either callback ends the wait; showAd then runs even after a load failure.
        waitFor { loaded != null }
        splash.showAd(container)
        println("splash: ecpm " + splash.getEcpm() + ", order number " + splash.getOrderNo())
        // The shown ad is the container's first child; its second child is clicked next.
        val ad = container.getChildAt(0) as ViewGroup
        ad.performClick()
        ad.getChildAt(1).performClick()
        splash.destory()
        server.stop()
    }
}
