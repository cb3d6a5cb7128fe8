/*
 * Adapters between the success and error callbacks of AdLoadUtils and a SplashAd. On success they
 * store the ad and its config on the SplashAd and set its listener before onLoaded, so the host
 * can show the ad right away.
 */
package unnamed

import com.teltalor.sdk.datasource.bean.PositionData
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.AdInfoData
import com.teltalor.sdk.loadAd.splash.SplashAd

typealias AdLoadCallback = (AdInfoData) -> Unit
typealias AdErrorCallback = (AdError) -> Unit

/** Takes a loaded splash ad and its position's config into the SplashAd, then tells its listener. */
class SplashLoadCallback(private val splashAd: SplashAd) : (AdInfoData, PositionData) -> Unit {
    override fun invoke(adInfoData: AdInfoData, positionData: PositionData) {
        splashAd.mAdPostion = adInfoData.ad
        splashAd.mPositionData = positionData
        splashAd.setSplashListion(adInfoData.ad)
        splashAd.mListener?.onLoaded()
    }
}

class SplashErrorCallback(private val splashAd: SplashAd) : AdErrorCallback {
    override fun invoke(adError: AdError) {
        // The listener may be null, and the error is then dropped.
        splashAd.mListener?.onLoadFail(adError)
    }
}
