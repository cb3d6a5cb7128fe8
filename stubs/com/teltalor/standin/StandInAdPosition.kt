// Stand-in for an ad network's adapter: not a real network. It loads its ad (a price) from the
// stand-in ad server, shows a plain placeholder, and sends its bidding notices to that server.
package com.teltalor.standin

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.teltalor.sdk.loadAd.AdLoadUtils
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.BinddingData
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AdPosition
import unnamed.PositionAdCallback

class StandInAdPosition : AdPosition() {

    @Volatile
    private var ready = false

    override fun load(callback: PositionAdCallback) {
        Thread {
            val answer = try {
                AdLoadUtils.request("/ad?codeId=" + URLEncoder.encode(codeId ?: "", "UTF-8"))
            } catch (ex: Exception) {
                ex
            }
            Handler(Looper.getMainLooper()).post {
                when (answer) {
                    is String -> {
                        price = JSONObject(answer).getInt("price")
                        ready = true
                        callback.onLoad(this)
                    }
                    null -> callback.onError(this, AdError("404", "no fill"))
                    else -> callback.onError(this, AdError("-1", answer.toString()))
                }
            }
        }.start()
    }

    override fun isReady() = ready

    override fun show() {
        val activity = activity ?: return
        val container = container ?: return
        ready = false
        val ad = FrameLayout(activity)
        ad.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0))
        ad.setOnClickListener { listener?.onAdClick() }
        ad.addView(TextView(activity).apply {
            text = "Ad"
            textSize = 48f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        ad.addView(Button(activity).apply {
            text = "Skip"
            setOnClickListener {
                container.removeView(ad)
                listener?.onAdClose()
            }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        container.addView(ad, MATCH_PARENT, MATCH_PARENT)
        listener?.onAdShow()
    }

    override fun bindPrices(first: BinddingData, second: BinddingData) = notice("price", first, second)

    override fun onBiddingSuccess(mine: BinddingData, other: BinddingData) = notice("win", mine, other)

    override fun onBiddingFail(data: BinddingData) = notice("loss", data)

    private fun notice(type: String, vararg prices: BinddingData) {
        val body = JSONObject()
            .put("notice", type)
            .put("codeId", codeId)
            .put("trackId", loadAd?.trackId)
            .put("prices", JSONArray(prices.map { it.ECPM ?: JSONObject.NULL }))
        AdLoadUtils.send("/notice", body.toString())
    }
}
