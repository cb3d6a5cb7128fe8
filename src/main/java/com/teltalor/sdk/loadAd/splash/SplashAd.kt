/*
 * Drives one splash ad through loading, bidding reports, the readiness check and display.
 * loadSplash starts AdLoadUtils once per instance and hands it load and error callback objects
 * built around this instance. mPositionData and mAdPostion are public fields that this class only
 * reads or clears, so isReady, showAd, getEcpm and the bidding methods return defaults or do
 * nothing until they are set. The bidding methods turn a result map into BinddingData for the ad
 * position, and every exception they raise is caught and logged.
 */
package com.teltalor.sdk.loadAd.splash

import android.app.Activity
import android.view.ViewGroup
import com.teltalor.sdk.datasource.bean.ErrorCodeEnum
import com.teltalor.sdk.datasource.bean.PositionData
import com.teltalor.sdk.datasource.bean.PostionEnum
import com.teltalor.sdk.datasource.bean.SdkEnum
import com.teltalor.sdk.loadAd.AdLoadUtils
import com.teltalor.sdk.loadAd.model.AdError
import com.teltalor.sdk.loadAd.model.BinddingData
import com.teltalor.sdk.loadAd.model.LoadAd
import com.teltalor.sdk.loadAd.splash.config.SplashConfig
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.AdPosition
import unnamed.DebugConfig
import unnamed.LogUtil
import unnamed.SplashErrorCallback
import unnamed.SplashLoadCallback

class SplashAd(context: Activity, config: SplashConfig) {
    private var mContext: Activity
    private var mConfig: SplashConfig
    @JvmField
    var mPositionData: PositionData? = null
    @JvmField
    var mAdPostion: AdPosition? = null
    private var adLoadUtils: AdLoadUtils? = null
    @JvmField
    var mListener: SplashListener? = null
    // Guards against starting the load more than once
    @JvmField
    val isPositionFactory = AtomicBoolean(false);

    /**
     * Reports a lost bid: the map's adn entry picks the SDK and its ecpm entry the price, and both
     * go to the ad position and are logged as action type 9 with a bidding-fail error.
     */
    fun bindingFail(winMap: HashMap<String, Any>) {
        try {
            val binddingData = BinddingData()
            if (winMap.containsKey("adn")) {
                binddingData.mAdLoad = LoadAd(
                    sdk = SdkEnum.get(winMap.get("adn")?.toString() ?: ""),
                    adType = PostionEnum.TYPE_splash.code
                )
            }

            // A missing ecpm becomes 0; a non-integer value such as "12.5" makes toInt throw, and
            // the catch below then skips both reports.
            binddingData.ECPM = (winMap.get("ecpm")?.toString() ?: "0").toInt()

            mAdPostion?.onBiddingFail(binddingData)
            // Skipped before loadSplash and after destory, because adLoadUtils is only created in
            // loadSplash and destory clears it.
            adLoadUtils?.let {
                it.upAction(
                    actionType = 9,
                    adError = AdError(
                        ErrorCodeEnum.TYPE_BIDDING_FAIL.code.toString(),
                        ErrorCodeEnum.TYPE_BIDDING_FAIL.content
                    ),
                    binddingData = binddingData,
                    trackId = mAdPostion?.getLoadAd()?.trackId ?: ""
                )
            }

        } catch (ex: Exception) {
            LogUtil.logError(ex.message ?: "")
        } catch (throwable: Throwable) {
            LogUtil.logError(throwable.message ?: "")
        }
    }

    /**
     * Reports a won bid by passing this ad's load info with the price from getEcpm, together with
     * the data parsed from the map.
     */
    fun bindingSuccess(lossMap: HashMap<String, Any>) {
        try {
            val binddingData = BinddingData();

            if (lossMap.containsKey("adn")) {
                binddingData.mAdLoad = LoadAd(
                    sdk = SdkEnum.get(lossMap.get("adn")?.toString() ?: "")
                )
            }

            binddingData.ECPM = (lossMap.get("ecpm")?.toString() ?: "0").toInt()

            if (mAdPostion != null) {
                mAdPostion?.onBiddingSuccess(
                    BinddingData(mAdPostion?.getLoadAd(), getEcpm()),
                    binddingData,
                )
            }
        } catch (ex: Exception) {
            LogUtil.logError(ex.message ?: "")
        } catch (throwable: Throwable) {
            LogUtil.logError(throwable.message ?: "")
        }

    }

    init {
        mContext = context
        mConfig = config
    }

    // Forwards the ad position's callbacks to the splash listener
    internal fun setSplashListion(adPosition: AdPosition?) {
        adPosition?.setAdListener(SplashPositionListener(this, adPosition))
    }

    fun loadSplash(listener: SplashListener) {
        // The flag is never reset, so later calls, even after destory, return without loading
        // again.
        if (isPositionFactory.get()) {
            return;
        }
        isPositionFactory.set(true);
        mListener = listener

        adLoadUtils = AdLoadUtils()
        // A null codeId or userId is sent as an empty string.
        adLoadUtils?.loadAd(
            mContext,
            mConfig.codeId ?: "",
            PostionEnum.TYPE_splash.code,
            SplashLoadCallback(this),
            SplashErrorCallback(this),
            mConfig.userId ?: ""
        )
    }

    fun isReady(): Boolean {
        // Returns false while no ad position is set.
        return mAdPostion?.isReady() ?: false
    }

    /**
     * Only the loader and position data are released; mAdPostion and mListener stay set.
     */
    fun destory() {
        adLoadUtils?.destory()
        adLoadUtils = null
        mPositionData = null
    }

    fun showAd(view: ViewGroup) {
        if (isReady()) {
            // The activity and container are set before show is called.
            mAdPostion?.setActivity(mContext)
            mAdPostion?.setContainer(view);
            mAdPostion?.show()
        } else {
            mListener?.onShowFail(ErrorCodeEnum.TYPE_AD_NOT_READY.content)
        }

    }

    /**
     * Returns 0 when there is no position data or peCk is 0; otherwise peCr/100 scales the ad
     * price and the result is truncated, so peCr 100 and price 150.7 give 150.
     */
    fun getEcpm(): Int {
        mPositionData?.let {
            if (it.peCk == 0) {
                return 0
            }

            val adPrice = (mAdPostion?.getPrice() ?: 0.0)
            var proportionPrice = (it.peCr / 100 * adPrice).toInt()

            if (DebugConfig.isDebug()) {
                LogUtil.logDebug("广告原价:${mAdPostion?.getPrice() ?: 0},比例价格:${proportionPrice}", null)
            }
            return proportionPrice
        } ?: return 0
    }

    /**
     * Uses the load's trackId, or an empty string when the ad position or its load info is
     * missing.
     */
    fun getOrderNo(): String {
        var orderNo = mAdPostion?.getLoadAd()?.trackId ?: ""
        LogUtil.logDebug("getOrderNo,orderNo=${orderNo}", null)
        return orderNo
    }


}
