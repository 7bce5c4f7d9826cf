/*
 * Calls sweepDrive, then fetches the given Drive ids with the token.
 */
package com.alrerix.android.documents

internal suspend fun DocumentsViewModel.pickDrive(token: String, ids: List<String>): DrivePick {
    sweepDrive()
    return drive.fetch(token, ids)
}
