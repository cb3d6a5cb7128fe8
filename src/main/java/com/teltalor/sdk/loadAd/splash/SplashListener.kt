package com.teltalor.sdk.loadAd.splash

import com.teltalor.sdk.loadAd.model.AdError

/** What a SplashAd tells the host app. */
interface SplashListener {
    fun onLoaded()
    fun onLoadFail(adError: AdError)
    fun onShow()
    fun onShowFail(msg: String)
    fun onClick()
    fun onClose()
}
