/*
 * Passes the session whose id matches, or null when none does, to CaptureService.sealed and
 * returns its answer.
 */
package com.alrerix.android.capture

internal class CancelSessionLookup(private val id: String) {
    suspend operator fun invoke(sessions: List<CaptureSession>): Boolean {
        val session = sessions.firstOrNull { it.id == id }
        return CaptureService.sealed(session)
    }
}
