/*
 * Reenters a note's meeting in the state's language, passing vm::setError as the error callback.
 */
package com.alrerix.android.ui

import android.content.Context

internal fun captureHostAction7(
    context: Context,
    note: String,
    state: CaptureViewState,
    vm: AppViewModel
) = reenterMeeting(
    context,
    note,
    state.language,
    captureHostGuestName(vm),
    vm::setError
)
