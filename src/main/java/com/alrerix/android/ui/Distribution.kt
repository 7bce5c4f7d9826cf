package com.alrerix.android.ui

// Build-flavor capability flags.
object Distribution {
  /** True in the Play Store edition. */
  val play: Boolean
    get() = false
}
