/*
 * Turns one source from a position's config into an AdPosition and starts its load. The network
 * adapter is picked by platformId and created by reflection. The source's fields and a LoadAd are
 * copied onto it, and it then goes to a PositionAdCallback, which arms the timeout and calls load.
 * Sources of an unknown network get a local position that fails at once with TYPE_SDK_UNKNOWN.
 */
package unnamed

import android.content.Context
import com.teltalor.sdk.datasource.bean.ErrorCodeEnum
import com.teltalor.sdk.datasource.bean.PositionData
import com.teltalor.sdk.datasource.bean.SdkEnum
import com.teltalor.sdk.loadAd.model.AdConfig
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.LoadAd
import java.util.concurrent.atomic.AtomicInteger

/**
 * Loads single ad sources: creates the AdPosition of the source's network and starts its load.
 */
class AdLoadUtils2(private val context: Context, private val adConfig: AdConfig?, private val positionType: Int) {

    fun loadAd(trackId: String, positionsData: PositionData.PositionsData, callback: PositionAdCallback) {
        val sdk = SdkEnum.get(positionsData.platformId ?: "")
        // The adapter class needs a no-argument constructor. If the class cannot be found or
        // built, the exception is thrown here rather than reported through the callback.
        val adPosition = if (sdk == null) UnknownNetworkPosition() else Class.forName(sdk.positionClassName).getDeclaredConstructor().newInstance() as AdPosition
        adPosition.codeId = positionsData.codeId
        adPosition.priorityLevel = positionsData.priorityLevel
        adPosition.platformId = positionsData.platformId
        // A sequence number shared by all instances in the process, 1 for the first source ever
        // loaded.
        adPosition.adLoadNo = loadCount.incrementAndGet()
        adPosition.ext = positionsData.ext
        adPosition.loadAd = LoadAd(
            sdk = sdk,
            adType = positionType,
            codeId = positionsData.codeId,
            userId = adConfig?.userId,
            trackId = trackId,
            targetPrice = positionsData.targetPrice,
            pr = positionsData.pr,
            bindingType = positionsData.bindingType
        )
        callback.start(adPosition)
    }

    /** A source whose network this SDK does not know: its load fails at once. */
    private class UnknownNetworkPosition : AdPosition() {
        override fun load(callback: PositionAdCallback) {
            val error = ErrorCodeEnum.TYPE_SDK_UNKNOWN
            callback.onError(this, AdError(error.code.toString(), "${error.content}：$platformId"))
        }

        override fun isReady() = false

        override fun show() {}
    }

    private companion object {
        val loadCount = AtomicInteger()
    }
}
