/*
 * Works out which recently delivered capture to suggest as a note's next step, and runs the
 * follow-up commands for it. publish stores each new snapshot, and when the account changes it
 * first records a baseline of already-delivered items that are never offered. offer(noteId)
 * combines that snapshot and baseline with the closed list from AppSettings, and picks the newest
 * file, link or meeting capture that was delivered into the note within the last 30 days. run
 * sends summary, dismiss, insert and step-task commands to the capture repository on the IO
 * dispatcher.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.local.CaptureOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TranscriptNextSteps {
    /**
     * Thirty days in milliseconds (2,592,000,000), kept as a Long so it does not overflow Int.
     */
    const val WINDOW_MS = 30L * 24 * 60 * 60 * 1_000
    const val CLOSED_MAX = 500
    private val KINDS = setOf("FILE", "LINK", "MEETING")
    private const val NO_OWNER = "\u0000"
    /**
     * The sentinel differs from null, so the first publish after start or reset rebuilds the
     * baseline even for a null account.
     */
    private var owner: String? = NO_OWNER
    private var baseline by mutableStateOf(emptySet<String>())
    var snapshot by mutableStateOf(CaptureUiSnapshot())
        private set

    private fun CaptureItem.note(): String = meta.optString("deliveredNote")

    /**
     * Collects the ids of file, link or meeting items whose deliveredNote is non-blank.
     */
    internal fun delivered(items: List<CaptureItem>): Set<String> = items
        .filter { it.row.kind in KINDS && it.note().isNotBlank() }
        .mapTo(mutableSetOf()) { it.row.id }

    /**
     * A closed note gets no offer. Example: with now at day 40 and WINDOW_MS at 30 days, an item
     * created on day 5 is older than the day-10 cutoff and is skipped. When several items match,
     * the one with the latest createdAt wins.
     */
    internal fun offer(items: List<CaptureItem>, baseline: Set<String>, closed: Collection<String>, noteId: String, now: Long = System.currentTimeMillis()): CaptureItem? {
        if (noteId in closed) return null
        return items.filter { it.row.kind in KINDS && !it.row.trashed && it.row.id !in baseline && it.row.createdAt >= now - WINDOW_MS && it.note() == noteId }.maxByOrNull { it.row.createdAt }
    }

    /**
     * Removes any earlier entry and appends noteId at the end, so [a, b, c] closing b gives [a, c,
     * b]. takeLast then keeps only the 500 most recent entries.
     */
    internal fun closing(closed: List<String>, noteId: String): List<String> = (closed - noteId + noteId).takeLast(CLOSED_MAX)

    // On an account switch, items already delivered before `since` become the baseline and are never offered.
    fun publish(account: String?, next: CaptureUiSnapshot, since: Long) {
        // The baseline is rebuilt only when the account changes, so items delivered later in the
        // same session stay offerable.
        if (account != owner) { owner = account; val delivered = delivered(next.items); baseline = next.items.filter { it.row.id in delivered && it.row.createdAt < since }.map { it.row.id }.toSet() }
        snapshot = next
    }

    fun reset() { owner = NO_OWNER; baseline = emptySet(); snapshot = CaptureUiSnapshot() }
    fun offer(noteId: String): CaptureItem? = offer(snapshot.items, baseline, AppSettings.nextStepsClosed, noteId)
    /**
     * True when a summary exists or a "summary" operation is queued for this item. A dismissed
     * flag hides the item only after a summary exists, so a pending summary still counts.
     */
    internal fun summarizing(item: CaptureItem, operations: List<CaptureOperation>) = (item.summary.isNotBlank() || operations.any { it.captureId == item.row.id && it.command == "summary" }) && (item.summary.isBlank() || !item.meta.optBoolean("summaryDismissed"))

    suspend fun run(context: Context, id: String, command: String): Unit = withContext(Dispatchers.IO) {
        val repository = CaptureUiRepository.open(context)
        // Throws IllegalStateException with "account_mismatch" when the repository is not active.
        // Commands that match no branch do nothing.
        check(repository.active()) { "account_mismatch" }
        when {
            command == "summary" -> repository.summarize(id, true)
            command == "discard-summary" -> repository.metadata(id) { it.put("summaryDismissed", true) }
            command == "insert-summary" -> repository.enqueue(id, "deliver", JSONObject().put("summaryDelivery", true).put("aboveTranscript", true))
            // Expects "step-created:<step>:<task>". It merges step → task into the existing
            // stepTasks object, and an entry for the same step is replaced.
            command.startsWith("step-created:") -> command.split(':').let { parts -> val step = parts[1]; val task = parts[2]; repository.metadata(id) { it.put("stepTasks", (it.optJSONObject("stepTasks") ?: JSONObject()).put(step, task)) } }
        }
    }
}
