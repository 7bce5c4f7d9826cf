/*
 * Returns the count given by the repository's legacy query.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun legacyCount(repository: CaptureUiRepository): Int = repository.legacy()
