/*
 * Marks the id as finishing, then sends the capture STOP command through the view model.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

internal fun captureHostStop(
    id: String,
    vm: AppViewModel,
    finishing: MutableState<String?>
) {
    finishing.value = id
    vm.captureCommand("com.alrerix.android.capture.STOP")
}
