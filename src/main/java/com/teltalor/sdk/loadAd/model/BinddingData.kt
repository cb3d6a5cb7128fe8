package com.teltalor.sdk.loadAd.model

import androidx.annotation.Keep

/** A load's info and the price that a bidding notice reports for it. */
@Keep
data class BinddingData(var mAdLoad: LoadAd? = null, var ECPM: Int? = null)
