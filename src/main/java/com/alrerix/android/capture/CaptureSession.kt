/*
 * One capture as CaptureStore keeps it in session.properties: who owns it, what kind it is,
 * where its text goes, its state and pause reason, and its chunks in recording order. Identity,
 * owner and kind never change once created; kept marks a capture held back from the upload queue
 * (by keep or cancel); notesSaved marks that every chunk result has gone into its note.
 */
package com.alrerix.android.capture

data class CaptureSession(
    val id: String,
    val owner: String,
    val kind: CaptureKind,
    val destination: CaptureDestination = CaptureDestination(),
    val createdAt: Long,
    val state: CaptureState = CaptureState.SAVED,
    val pauseReason: PauseReason? = null,
    val issue: CaptureIssue? = null,
    val source: String? = null,
    val chunks: List<CaptureChunk> = emptyList(),
    val kept: Boolean = false,
    val options: CaptureOptions = CaptureOptions(),
    val notesSaved: Boolean = false,
)
