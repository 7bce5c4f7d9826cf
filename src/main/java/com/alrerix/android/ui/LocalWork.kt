/*
 * Guards work on a repository: if it is no longer active, check throws IllegalStateException and
 * the block never runs.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository
import kotlinx.coroutines.CoroutineScope

/** Runs [block] on [repo] only while it is still the active repository. */
internal suspend fun CoroutineScope.runLocal(
    repo: CaptureUiRepository,
    block: suspend CaptureUiRepository.() -> Unit,
) {
    check(repo.active())
    repo.block()
}
