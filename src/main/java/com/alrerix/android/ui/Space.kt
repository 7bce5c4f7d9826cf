/*
 * Five size names, xs to xl, each fixed to a single token step.
 */
package com.alrerix.android.ui

/// Named spacing steps over the WaTokens spacing scale.
object Space {
  val xs = WaTokens.Space.s4
  val sm = WaTokens.Space.s8
  val md = WaTokens.Space.s16
  val lg = WaTokens.Space.s24
  val xl = WaTokens.Space.s40
}
