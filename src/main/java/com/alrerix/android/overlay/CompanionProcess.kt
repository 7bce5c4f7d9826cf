/*
 * Immutable snapshot of one companion process. The checks below decide when a result may be
 * inserted or continued, and preservesResult confirms that a newer snapshot keeps the earlier
 * result.
 */
package com.alrerix.android.overlay

data class CompanionProcess(
    val id: String,
    val owner: String,
    val tool: CompanionTool,
    val createdAt: Long,
    val stage: CompanionStage = CompanionStage.IDLE,
    val captureId: String? = null,
    val result: String? = null,
    val message: String? = null,
    val action: CompanionAction? = null,
    val insertionAttempted: Boolean = false,
    val truncated: Boolean = false,
    val continuationSource: String? = null,
    val continuationInstruction: String? = null,
    val resultCopied: Boolean = false,
    val detected: String? = null,
    val explanation: String? = null,
    val mode: String? = null,
    val dismissed: Boolean = false,
) {
    /**
     * READ processes never insert, and one attempt blocks any repeat. A truncated result passes
     * only when acceptTruncated is true.
     */
    fun canInsert(acceptTruncated: Boolean = false): Boolean =
        tool != CompanionTool.READ &&
            stage == CompanionStage.RESULT_READY &&
            !result.isNullOrEmpty() &&
            !insertionAttempted &&
            (!truncated || acceptTruncated)

    /**
     * Unlike insertion, continuing is also allowed from ERROR or UNSUPPORTED, as long as a
     * truncated, non-empty result and both continuation fields are present.
     */
    val canContinue: Boolean
        get() = truncated &&
            !insertionAttempted &&
            !result.isNullOrEmpty() &&
            stage in setOf(
            CompanionStage.RESULT_READY,
            CompanionStage.ERROR,
            CompanionStage.UNSUPPORTED,
        ) &&
            continuationSource != null &&
            continuationInstruction != null

    /** True when the earlier result is kept, cleared for a read, or extended after truncation. */
    fun preservesResult(before: CompanionProcess): Boolean {
        // With no earlier result, any new one is accepted.
        val previous = before.result ?: return true
        if (result == previous) return true
        if (tool == CompanionTool.READ && result == null) return true
        // Example: if before held a truncated "Hello" that was never inserted, "Hello world"
        // passes and "Help" fails.
        return before.truncated &&
            !before.insertionAttempted &&
            result?.startsWith(previous) == true
    }

    companion object {
        const val QUICK = "quick"
        const val TEACHER = "teacher"
    }
}
