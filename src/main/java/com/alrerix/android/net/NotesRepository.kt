/*
 * Picks a note's open phase by checking, in order, whether there is a snapshot, whether its body
 * is present, whether the device is online and whether a failure was recorded. When the body is
 * already available the result is READY, even offline.
 */
package com.alrerix.android.net

fun noteOpenPhase(
    snapshot: Note?,
    online: Boolean,
    failure: String?,
): NoteOpenPhase = when {
    snapshot == null -> NoteOpenPhase.LOADING
    snapshot.bodyAvailable -> NoteOpenPhase.READY
    !online -> NoteOpenPhase.OFFLINE
    failure != null -> NoteOpenPhase.DOWNLOAD_FAILED
    else -> NoteOpenPhase.DOWNLOADING
}
