package com.teltalor.sdk.loadAd.model

import androidx.annotation.Keep

/** What the host asked for: the user the ads load for. */
@Keep
class AdConfig(val userId: String)
