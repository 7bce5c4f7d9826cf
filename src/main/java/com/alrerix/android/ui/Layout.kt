/*
 * Maps page, card and group spacing roles onto WaTokens spacing steps.
 */
package com.alrerix.android.ui

object Layout {
    val pageMargin = WaTokens.Space.s16
    val cardInset = WaTokens.Space.s16
    val cardGap = WaTokens.Space.s12
    val groupGap = WaTokens.Space.s24
}
