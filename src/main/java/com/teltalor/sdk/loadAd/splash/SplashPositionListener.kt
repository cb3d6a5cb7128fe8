package com.teltalor.sdk.loadAd.splash

import unnamed.AdPosition

/** Passes the shown ad's events on to the SplashAd's listener. */
class SplashPositionListener(private val splashAd: SplashAd, private val adPosition: AdPosition) : AdPosition.Listener {
    override fun onAdShow() {
        splashAd.mListener?.onShow()
    }

    override fun onAdClick() {
        splashAd.mListener?.onClick()
    }

    override fun onAdClose() {
        splashAd.mListener?.onClose()
    }
}
