/*
 * Describes an editor function and whether phones can run it.
 */
package com.alrerix.android.ui

import androidx.annotation.StringRes

data class EditorFunction(val id: String, val description: String, val path: String, val screen: String, val dependency: String?, @StringRes val labelResource: Int) {
  /**
   * True unless dependency is in PHONE_GAPS; an id in PHONE_READY overrides that.
   */
  val onPhone: Boolean get() = dependency !in PHONE_GAPS || id in PHONE_READY
}
