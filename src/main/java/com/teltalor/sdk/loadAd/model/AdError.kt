/*
 * A failure, as a code string and a readable message.
 */
package com.teltalor.sdk.loadAd.model

import androidx.annotation.Keep

@Keep
data class AdError(val code: String, val msg: String)
