/*
 * Fails a process with the general companion error, putting the player's what/extra codes into the
 * exception message.
 */
package com.alrerix.android.overlay

import com.alrerix.android.R

internal suspend fun CompanionRuntime.failPlayback(process: CompanionProcess, what: Int, extra: Int) {
    fail(process, R.string.companion_error, IllegalStateException("Playback $what/$extra"))
}
