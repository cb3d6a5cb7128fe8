package com.teltalor.sdk.datasource.bean

/**
 * The ad networks that sources can name, each with the class of its AdPosition adapter.
 */
enum class SdkEnum(val adnName: String, val positionClassName: String) {
    STAND_IN("standin", "com.teltalor.standin.StandInAdPosition");

    companion object {
        fun get(name: String): SdkEnum? = values().firstOrNull { it.adnName == name }
    }
}
