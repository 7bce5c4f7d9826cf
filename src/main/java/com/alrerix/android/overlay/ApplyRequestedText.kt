/*
 * Applies a finished text request to its process: read requests go to playback, and others become
 * a recorded result ready to insert.
 */
package com.alrerix.android.overlay

import com.alrerix.android.R

internal suspend fun CompanionRuntime.applyRequestedText(
    requested: CompanionProcess,
    output: CompanionTextResult,
    partial: String?,
    source: String?,
    instruction: String?
) {
    requests.remove(requested.id)
    val current = process(requested.id) ?: requested
    if (requested.tool == CompanionTool.READ) {
        // Playback happens only if the owner is still permitted and this id is still being read;
        // otherwise reading finishes.
        if (permitted(requested.owner) && readingId == requested.id) play(current, output.text) else finishReading(requested.id)
        return
    }
    val text = (partial.orEmpty() + output.text)
    // Teacher mode splits the joined text into an answer and an explanation.
    val (answer, explanation) = if (requested.mode == "teacher") CompanionRuntime.teacherParts(text) else text to null
    // Truncation counts only when no explanation was split out; only then are the notice, source
    // and instruction kept.
    val truncated = output.truncated && explanation == null
    val done = current.copy(
        stage = CompanionStage.RESULT_READY,
        result = answer,
        message = if (truncated) context.getString(R.string.companion_truncated) else null,
        action = CompanionAction.INSERT,
        truncated = truncated,
        continuationSource = if (truncated) source else null,
        continuationInstruction = if (truncated) instruction else null,
        resultCopied = current.resultCopied && current.result == answer,
        detected = output.detected ?: current.detected,
        explanation = explanation ?: current.explanation
    )
    record(done)
    // A complete result without a target is copied for pasting from the newly recorded process.
    if (!truncated && requested.id !in targets && pastes()) process(requested.id)?.let { copyToPaste(it) }
}
