import android.os.Looper
import com.teltalor.sdk.loadAd.AdLoadUtils
import com.teltalor.standin.AdServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, its clock with it, until the condition holds; fails after 10 s. */
fun runUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        step()
    }
}

/** Runs the main looper, with its clock, for about the given milliseconds. */
fun runFor(millis: Long) = repeat((millis / 10).toInt()) { step() }

private fun step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(10)
}

/** Starts the stand-in ad server with the data file in stubs/ and points the SDK's setting at it. */
fun startAdServer() = AdServer("stubs/ad-server.json").also { System.setProperty(AdLoadUtils.SERVER_URL_PROPERTY, it.url()) }
