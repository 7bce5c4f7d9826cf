/*
 * Names corner radius tokens by the UI role that uses them.
 */
package com.alrerix.android.ui

/**
 * Corner tokens by role, taken from [WaTokens.Radius].
 */
object Corner {
    val control = WaTokens.Radius.r8
    val row = WaTokens.Radius.r12
    val card = WaTokens.Radius.r16
    val panel = WaTokens.Radius.r20
}
