/*
 * The splash position's code id and the user to load for.
 */
package com.teltalor.sdk.loadAd.splash.config

import androidx.annotation.Keep

@Keep
class SplashConfig(var codeId: String? = null, var userId: String? = null)
