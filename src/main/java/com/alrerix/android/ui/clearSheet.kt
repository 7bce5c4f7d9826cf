/*
 * Closes any open sheet by setting it to None, whatever the repository state.
 */
package com.alrerix.android.ui

internal suspend fun clearSheet(state: CaptureViewState) {
  state.sheet = CaptureSheet.None
}
