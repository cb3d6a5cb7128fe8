/*
 * Numeric position types; the splash position has type 5.
 */
package com.teltalor.sdk.datasource.bean

enum class PostionEnum(val code: Int) {
    TYPE_splash(5)
}
