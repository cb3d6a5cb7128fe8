/*
 * Mutable holder for one ad load's outcome: its error, success flag, loaded ad position, and
 * cache, bidding and delay flags.
 */
package com.teltalor.sdk.loadAd.model

import androidx.annotation.Keep
import unnamed.AdPosition

@Keep
class AdInfoData(
    var adError: AdError? = null,
    var isLoadSuccess: Boolean? = false,
    var ad: AdPosition? = null,
    var isCache: Boolean? = false,

    var isBinddingTargetPrice : Boolean? = true,
    var isDelayComplete: Boolean? = false,
)
