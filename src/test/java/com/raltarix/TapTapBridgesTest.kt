/*
 * Unit tests for the login and anti-addiction bridges under Robolectric. Each test gets a fresh
 * activity with compliance initialised and its callback registered. Teardown exits and drains
 * leftover events, so state does not carry over between tests. Answers are given by clicking the
 * dialogs the bridges open. Results are read through status getters and consume methods, which
 * return the JSON once and then an empty string, with the status back at idle. Several tests poll
 * from a second thread while the main thread answers, as a game engine does.
 */
package com.raltarix

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.raltarix.taptapantiaddiction.TapTapAntiAddictionBridge as AntiAddiction
import com.raltarix.taptaplogin.TapTapLoginBridge as Login
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TapTapBridgesTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every test starts initialised with its callback registered; an init failure fails the
        // test here.
        assertTrue(AntiAddiction.initTapTapSdkWithCompliance(activity, "client-1", "token-1", "CN", 0, false, true, false))
        AntiAddiction.registerComplianceCallback()
    }

    @After
    fun tearDown() {
        AntiAddiction.exit()
        idle()
        // Empties the event queue, so the next test's order checks start clean.
        while (AntiAddiction.consumeNextComplianceEventJson().isNotEmpty()) continue
    }

    /**
     * Runs posted main-looper work that is due now, without moving the clock forward as idleFor
     * does.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Starts compliance for the player and answers the age dialog with the range's item. */
    private fun startup(ageItem: Int) {
        AntiAddiction.startup(activity, "open-1")
        idle()
        // The item index picks the age range: in these tests item 1 gives 16 and item 2 gives 8.
        shadowOf(dialog()).clickOnItem(ageItem)
        idle()
    }

    private fun login(scopes: String?, answer: Int): JSONObject {
        Login.loginWithScopes(activity, scopes)
        // The status turns pending at once, before the dialog has been answered.
        assertEquals("pending", Login.getLoginStatus())
        idle()
        dialog().getButton(answer).performClick()
        idle()
        return JSONObject(Login.consumeLoginResultJson())
    }

    /**
     * Polls the status from another thread, as the game engine does, while [answer] ends the call
     * on the main thread; consumes as soon as the status is no longer pending.
     */
    private fun pollFromAnotherThread(status: () -> String, consume: () -> String, answer: () -> Unit): String {
        var result = ""
        val polling = AtomicBoolean(false)
        val poller = Thread {
            // Polling stops after two seconds, so a status stuck at pending still ends the thread,
            // and consume returns whatever is there.
            val end = System.nanoTime() + 2_000_000_000
            while (status() == "pending" && System.nanoTime() < end) polling.set(true)
            result = consume()
        }
        poller.start()
        // Waits until the poller has seen pending at least once, so the answer lands while the
        // poller is still polling.
        while (!polling.get()) Thread.onSpinWait()
        answer()
        // join makes the poller's write to result visible on this thread.
        poller.join()
        return result
    }

    @Test
    fun initStoresItsResult() {
        assertEquals("{\"success\":true}", AntiAddiction.getLastInitResultJson())

        // A blank client id makes init fail, and the stored result becomes an error object with
        // code init_failed.
        assertFalse(AntiAddiction.initTapTapSdkWithCompliance(activity, " ", "token-1", "CN", 0, false, true, false))
        val error = JSONObject(AntiAddiction.getLastInitResultJson()).getJSONObject("error")
        assertEquals("init_failed", error.getString("code"))
        assertTrue(error.getString("message").isNotEmpty())
    }

    @Test
    fun complianceEventsComeOnceEachAndInOrder() {
        // A second registration on top of the one in setUp still yields each event only once.
        AntiAddiction.registerComplianceCallback()
        startup(1)
        AntiAddiction.exit()
        idle()

        val started = JSONObject(AntiAddiction.consumeNextComplianceEventJson())
        // Code 500 carries the open id and the age range; exit then queues code 1000, after which
        // the queue is empty.
        assertEquals(500, started.getInt("code"))
        assertEquals("open-1", started.getJSONObject("extra").getString("open_id"))
        assertEquals(16, started.getJSONObject("extra").getInt("age_range"))
        assertEquals(1000, JSONObject(AntiAddiction.consumeNextComplianceEventJson()).getInt("code"))
        assertEquals("", AntiAddiction.consumeNextComplianceEventJson())
    }

    @Test
    fun paymentCheckFollowsTheAgeRange() {
        startup(1)
        // With age item 1, 100 is the highest allowed amount and 101 is refused; 0 gives an error
        // rather than a refusal.
        AntiAddiction.checkPaymentLimit(activity, 100)
        assertEquals("pending", AntiAddiction.getPaymentCheckStatus())
        idle()
        assertEquals("success", AntiAddiction.getPaymentCheckStatus())
        assertTrue(JSONObject(AntiAddiction.consumePaymentCheckResultJson()).getBoolean("allowed"))
        // Consuming resets the status to idle and empties the stored result.
        assertEquals("idle", AntiAddiction.getPaymentCheckStatus())
        assertEquals("", AntiAddiction.consumePaymentCheckResultJson())

        AntiAddiction.checkPaymentLimit(activity, 101)
        idle()
        assertEquals("success", AntiAddiction.getPaymentCheckStatus())
        val refused = JSONObject(AntiAddiction.consumePaymentCheckResultJson())
        assertFalse(refused.getBoolean("allowed"))
        assertTrue(refused.getString("title").isNotEmpty())
        assertTrue(refused.getString("description").isNotEmpty())

        AntiAddiction.checkPaymentLimit(activity, 0)
        idle()
        assertEquals("fail", AntiAddiction.getPaymentCheckStatus())
        val error = JSONObject(AntiAddiction.consumePaymentCheckResultJson()).getJSONObject("error")
        assertEquals("payment_check_failed", error.getString("code"))

        // Repeats the cross-thread read to catch a poller that misses the result or reads it
        // twice.
        repeat(10) {
            AntiAddiction.checkPaymentLimit(activity, 50)
            assertEquals("{\"allowed\":true,\"title\":\"\",\"description\":\"\"}",
                pollFromAnotherThread(AntiAddiction::getPaymentCheckStatus, AntiAddiction::consumePaymentCheckResultJson, ::idle))
        }
        assertEquals("", AntiAddiction.consumePaymentCheckResultJson())
    }

    @Test
    fun paymentSubmitIsRecorded() {
        // Without startup, submitting fails; the result is consumed so that the next check starts
        // empty.
        AntiAddiction.submitPayment(30)
        idle()
        assertEquals("fail", AntiAddiction.getPaymentSubmitStatus())
        AntiAddiction.consumePaymentSubmitResultJson()

        startup(0)
        AntiAddiction.submitPayment(30)
        assertEquals("pending", AntiAddiction.getPaymentSubmitStatus())
        idle()
        assertEquals("success", AntiAddiction.getPaymentSubmitStatus())
        // The result is the running total, not this payment: 30 first, then 50 up to 230 in steps
        // of 20.
        assertEquals("{\"result\":\"30\"}", AntiAddiction.consumePaymentSubmitResultJson())
        assertEquals("idle", AntiAddiction.getPaymentSubmitStatus())
        assertEquals("", AntiAddiction.consumePaymentSubmitResultJson())

        for (total in 50..230 step 20) {
            AntiAddiction.submitPayment(20)
            assertEquals("{\"result\":\"$total\"}", pollFromAnotherThread(AntiAddiction::getPaymentSubmitStatus, AntiAddiction::consumePaymentSubmitResultJson, ::idle))
        }
        assertEquals("", AntiAddiction.consumePaymentSubmitResultJson())
    }

    @Test
    fun playerStateEndsWithExit() {
        assertEquals(-1, AntiAddiction.getAgeRange())
        startup(2)
        assertEquals(8, AntiAddiction.getAgeRange())
        // With age item 2, 600 s of looper time leaves 3000 s remaining.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600))
        assertEquals(3000, AntiAddiction.getRemainingTime())

        AntiAddiction.exit()
        // exit resets both player values to -1, as they were before startup.
        assertEquals(-1, AntiAddiction.getAgeRange())
        assertEquals(-1, AntiAddiction.getRemainingTime())
    }

    @Test
    fun loginGivesTheAccountWithTheGivenScopes() {
        // Scopes are trimmed and empty entries are dropped: " a, ,b " gives [a, b] and the
        // space-joined scope "a b".
        val account = login(" a, ,b ", AlertDialog.BUTTON_POSITIVE).getJSONObject("account")
        assertEquals("idle", Login.getLoginStatus())
        assertEquals("", Login.consumeLoginResultJson())
        assertTrue(account.getString("open_id").isNotEmpty())
        val token = account.getJSONObject("access_token")
        assertEquals("[\"a\",\"b\"]", token.getJSONArray("scopes").toString())
        assertEquals("a b", token.getString("scope"))

        // With no usable scope the token falls back to public_profile. The open id stays the same
        // across logins, while each token gets a new kid.
        val again = login(",,", AlertDialog.BUTTON_POSITIVE).getJSONObject("account")
        assertEquals(account.getString("open_id"), again.getString("open_id"))
        assertFalse(token.getString("kid") == again.getJSONObject("access_token").getString("kid"))
        assertEquals("public_profile", again.getJSONObject("access_token").getString("scope"))
        assertEquals("public_profile", login(" ", AlertDialog.BUTTON_POSITIVE).getJSONObject("account").getJSONObject("access_token").getString("scope"))

        repeat(10) {
            Login.loginWithScopes(activity, "public_profile")
            idle()
            // Login is already pending when polling starts; the click is made on the main thread.
            val polled = pollFromAnotherThread(Login::getLoginStatus, Login::consumeLoginResultJson) {
                dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                idle()
            }
            assertTrue(polled.contains(account.getString("open_id")))
        }
        assertEquals("", Login.consumeLoginResultJson())
    }

    @Test
    fun cancelledLoginGivesCancel() {
        Login.loginWithScopes(activity, "public_profile")
        idle()
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // A negative answer gives status cancel and an empty JSON object rather than an empty
        // string.
        assertEquals("cancel", Login.getLoginStatus())
        assertEquals("{}", Login.consumeLoginResultJson())
    }
}
