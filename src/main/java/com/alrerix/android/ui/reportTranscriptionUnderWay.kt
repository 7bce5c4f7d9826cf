/*
 * Sets the view model error to the localized transcription-under-way message, replacing any
 * earlier error.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.R

internal suspend fun reportTranscriptionUnderWay(vm: AppViewModel, context: Context) {
  vm.error = context.getString(R.string.cui_transcription_under_way)
}
