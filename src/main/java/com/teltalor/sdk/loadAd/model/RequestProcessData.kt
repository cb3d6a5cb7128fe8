/*
 * A record of one source request: which source, its position type, when it ran, its process type,
 * and whether it loaded or failed.
 */
package com.teltalor.sdk.loadAd.model

import androidx.annotation.Keep

@Keep
data class RequestProcessData(
    var platformId: String? = null,
    var codeId: String? = null,
    var priorityLevel: Int? = null,
    var positionType: Int? = null,
    var requestTimeStamp: Long? = null,
    var processType: Int? = null,
    var isLoadSuccess: Boolean? = null,
    var adError: AdError? = null,
)
