/*
 * Fetches a position's config from the ad server on a worker thread and parses the JSON into
 * PositionData. It then hands that config to a new AdLoadController on the main looper, under a
 * fresh track id. The load's callbacks bind or clear bidding data on that controller before they
 * pass the result on. destory marks the instance dead, so a main-looper post still waiting does
 * nothing. The companion holds the HttpURLConnection transport, which serves both the config fetch
 * and the reports that run without waiting.
 */
package com.teltalor.sdk.loadAd

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.teltalor.sdk.datasource.bean.ErrorCodeEnum
import com.teltalor.sdk.datasource.bean.PositionData
import com.teltalor.sdk.loadAd.model.AdConfig
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.AdInfoData
import com.teltalor.sdk.loadAd.model.BinddingData
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AdErrorCallback
import unnamed.AdLoadController
import unnamed.LogUtil

/**
 * Loads an ad position: fetches its config from the ad server, then runs one AdLoadController
 * load with a new track id on the main looper.
 */
class AdLoadUtils {

    /**
     * Set only on the main looper once the config arrives; destory clears it.
     */
    private var controller: AdLoadController? = null
    /**
     * Checked inside the main-looper post, so a destory before the config arrives drops the whole
     * load.
     */
    @Volatile
    private var destroyed = false

    fun loadAd(
        context: Context,
        codeId: String,
        positionType: Int,
        loadCallback: (AdInfoData, PositionData) -> Unit,
        errorCallback: AdErrorCallback,
        userId: String
    ) {
        Thread {
            // Each failure here becomes null, the same as a 404 answer: a missing server property,
            // a status other than 200, bad JSON or a missing required field.
            val positionData = try {
                request("/position?codeId=" + URLEncoder.encode(codeId, "UTF-8"))?.let { parsePositionData(JSONObject(it)) }
            } catch (ex: Exception) {
                LogUtil.logError("广告位配置请求失败：${ex.message}")
                null
            }
            // The callbacks and the controller run on the main thread, whichever thread did the
            // request.
            Handler(Looper.getMainLooper()).post {
                if (destroyed) return@post
                if (positionData == null) {
                    val error = ErrorCodeEnum.TYPE_CONFIG_REQUEST_ERROR
                    errorCallback(AdError(error.code.toString(), error.content))
                    return@post
                }
                val adLoadController = AdLoadController()
                controller = adLoadController
                // A 32-character hex id (a UUID without its four dashes) that identifies this
                // load.
                val trackId = UUID.randomUUID().toString().replace("-", "")
                adLoadController.loadAd(codeId, trackId, context, AdConfig(userId), positionType, positionData, { adError ->
                    adLoadController.bindBiddingData(null)
                    errorCallback(adError)
                }) { adInfoData ->
                    adLoadController.bindBiddingData(adInfoData)
                    loadCallback(adInfoData, positionData)
                }
            }
        }.start()
    }

    /** Reports a load's outcome, of the given action type, to the ad server. */
    fun upAction(actionType: Int, adError: AdError, binddingData: BinddingData, trackId: String) {
        // adn and adType are null when the bidding data has no LoadAd; JSONObject.put with a null
        // value removes the key, so they are then left out.
        val report = JSONObject()
            .put("type", actionType)
            .put("trackId", trackId)
            .put("code", adError.code)
            .put("msg", adError.msg)
            .put("adn", binddingData.mAdLoad?.sdk?.adnName)
            .put("adType", binddingData.mAdLoad?.adType)
            .put("ecpm", binddingData.ECPM)
        send("/report", report.toString())
    }

    /** Stops a running load; its callbacks are not called any more. */
    fun destory() {
        // Set first, so a config that arrives afterwards is dropped even when no controller exists
        // yet.
        destroyed = true
        controller?.destroy()
        controller = null
    }

    /**
     * Unlike the class defaults, totalTime, biddingTime, targetTime, peCk and peCr are required
     * here and throw if missing; the three source lists may be absent and are then null.
     */
    private fun parsePositionData(json: JSONObject) = PositionData(
        totalTime = json.getLong("totalTime"),
        biddingTime = json.getLong("biddingTime"),
        targetTime = json.getLong("targetTime"),
        biddingPositions = parsePositions(json.optJSONArray("biddingPositions")),
        targetPositions = parsePositions(json.optJSONArray("targetPositions")),
        floorPositions = parsePositions(json.optJSONArray("floorPositions")),
        peCk = json.getInt("peCk"),
        peCr = json.getDouble("peCr")
    )

    /**
     * codeId and platformId are required in each source. priorityLevel, bindingType and
     * targetPrice default to 0 and pr to 10000. position_type is 0 when sdkExt lacks it and null
     * when ext or sdkExt is missing.
     */
    private fun parsePositions(array: JSONArray?) = array?.let {
        (0 until it.length()).map { index ->
            val source = it.getJSONObject(index)
            PositionData.PositionsData(
                codeId = source.getString("codeId"),
                platformId = source.getString("platformId"),
                priorityLevel = source.optInt("priorityLevel"),
                pr = source.optInt("pr", 10000),
                bindingType = source.optInt("bindingType"),
                targetPrice = source.optInt("targetPrice"),
                ext = PositionData.Ext(PositionData.SdkExt(source.optJSONObject("ext")?.optJSONObject("sdkExt")?.optInt("position_type")))
            )
        }
    }

    companion object {
        /** The system property that the host sets to the ad server's base URL. */
        const val SERVER_URL_PROPERTY = "teltalor.ad.server"

        /** POSTs body to the ad server's path on a thread of its own; a failure is only logged. */
        @JvmStatic
        fun send(path: String, body: String) {
            // Each call starts its own thread and returns at once, so the caller never waits for
            // the answer.
            Thread {
                try {
                    request(path, body)
                } catch (ex: IOException) {
                    LogUtil.logError("上报失败：$path ${ex.message}")
                }
            }.start()
        }

        /** GETs the ad server's path, or POSTs body to it; returns the answer, or null for 404. */
        @JvmStatic
        fun request(path: String, body: String? = null): String? {
            val base = System.getProperty(SERVER_URL_PROPERTY) ?: throw IOException("$SERVER_URL_PROPERTY is not set")
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // A 404 means nothing for this path and gives null; any status other than 200
                // throws.
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return null
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
    }
}
