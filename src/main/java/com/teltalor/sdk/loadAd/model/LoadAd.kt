package com.teltalor.sdk.loadAd.model

import androidx.annotation.Keep
import com.teltalor.sdk.datasource.bean.SdkEnum

/** What one source's load is: its network, position type, code id, user, track id and prices. */
@Keep
data class LoadAd(
    var sdk: SdkEnum? = null,
    var adType: Int? = null,
    var codeId: String? = null,
    var userId: String? = null,
    var trackId: String? = null,
    var targetPrice: Int = 0,
    var pr: Int = 10000,
    var bindingType: Int = 0,
)
