/*
 * Sets the view model error to the localized no-space message, formatted with missing.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.R

internal suspend fun reportMissingSpace(vm: AppViewModel, context: Context, missing: String) {
  vm.error = context.getString(R.string.cui_no_space_for_copy, missing)
}
