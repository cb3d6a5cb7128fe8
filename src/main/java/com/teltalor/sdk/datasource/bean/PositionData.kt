package com.teltalor.sdk.datasource.bean

import androidx.annotation.Keep

/**
 * An ad position's config from the ad server: its time limits, its bidding, target and floor
 * sources, and peCk/peCr, which switch on and scale the price that the host sees (peCr percent).
 */
@Keep
class PositionData(
    var totalTime: Long = 15000L,
    var biddingTime: Long = 5000L,
    var targetTime: Long = 5000L,
    var biddingPositions: List<PositionsData>? = null,
    var targetPositions: List<PositionsData>? = null,
    var floorPositions: List<PositionsData>? = null,
    var peCk: Int = 0,
    var peCr: Double = 100.0,
) {
    /** One ad source: a code id of the network that platformId names. */
    @Keep
    class PositionsData(
        var codeId: String? = null,
        var platformId: String? = null,
        var priorityLevel: Int? = null,
        var pr: Int = 10000,
        var bindingType: Int = 0,
        var targetPrice: Int = 0,
        var ext: Ext? = null,
    )

    @Keep
    class Ext(var sdkExt: SdkExt? = null)

    @Keep
    class SdkExt(var position_type: Int? = null)
}
