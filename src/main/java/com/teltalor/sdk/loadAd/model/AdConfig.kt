package com.teltalor.sdk.loadAd.model

import androidx.annotation.Keep

/** What the host asked for: the position's code id and the user it loads for. */
@Keep
class AdConfig(val codeId: String, val userId: String)
