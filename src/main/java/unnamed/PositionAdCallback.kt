/*
 * Wraps one source's load so that the controller gets a single answer, through its success or its
 * error lambda. The adapter's reports and the main-looper timeout race through one atomic flag.
 * The winner removes the pending timeout; every later report is ignored.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import com.teltalor.sdk.datasource.bean.ErrorCodeEnum
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.AdInfoData
import com.teltalor.sdk.loadAd.model.LoadAd
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Delivers exactly one outcome of one source's load: the first of load, error and the totalTime
 * timeout. The timeout's error has isDelayComplete true. Later reports are dropped.
 */
class PositionAdCallback(
    private val onLoaded: (AdInfoData) -> Unit,
    private val onError: (AdPosition, LoadAd?, AdError, Boolean) -> Unit,
    private val totalTime: Long
) {
    private val delivered = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    private var timeout: Runnable? = null

    /** Starts the ad's load and its timeout. */
    fun start(adPosition: AdPosition) {
        val error = ErrorCodeEnum.TYPE_LOAD_TIMEOUT
        // The timeout is posted before load. An adapter that answers synchronously inside load
        // therefore still finds the timeout and cancels it.
        timeout = Runnable { deliverError(adPosition, AdError(error.code.toString(), error.content), true) }
            .also { main.postDelayed(it, totalTime) }
        adPosition.load(this)
    }

    fun onLoad(adPosition: AdPosition) {
        if (finish()) onLoaded(AdInfoData(null, true, adPosition))
    }

    fun onError(adPosition: AdPosition, adError: AdError) = deliverError(adPosition, adError, false)

    private fun deliverError(adPosition: AdPosition, adError: AdError, isDelayComplete: Boolean) {
        if (!finish()) return
        // The error is stored on the position only for the winning outcome, so a late error never
        // overwrites it.
        adPosition.adError = adError
        onError(adPosition, adPosition.loadAd, adError, isDelayComplete)
    }

    private fun finish(): Boolean {
        // Whichever caller sets the flag first wins, from any thread; the others get false and are
        // dropped.
        if (!delivered.compareAndSet(false, true)) return false
        timeout?.let { main.removeCallbacks(it) }
        return true
    }

    companion object {
        fun adInfoDataCallback(adInfoData: AdInfoData) {
            LogUtil.log("广告加载成功：${adInfoData.ad?.loadAd}，价格=${adInfoData.ad?.price}")
        }

        fun adErrorCallback(errorData: LoadAd?, adError: AdError) {
            LogUtil.log("广告加载失败：$errorData，$adError")
        }
    }
}
