/*
 * Error codes and their messages that the SDK passes to the host in an AdError, with the code
 * turned into a string.
 */
package com.teltalor.sdk.datasource.bean

enum class ErrorCodeEnum(val code: Int, val content: String) {
    TYPE_CONFIG_REQUEST_ERROR(20001, "广告位配置请求失败"),
    TYPE_Pision_Empty(20002, "广告位未配置广告源"),
    TYPE_ALLPision_LOAD_ERROR(20003, "所有广告源加载失败，无填充"),
    TYPE_SDK_UNKNOWN(20004, "未知的广告平台"),
    TYPE_AD_NOT_READY(20005, "广告未就绪，无法展示"),
    TYPE_LOAD_TIMEOUT(20006, "广告源加载超时"),
    TYPE_BIDDING_FAIL(20008, "竞价失败")
}
