/*
 * Turns app actions into UsageCounts calls with fixed event names. Each function first checks its
 * argument against a closed list: unknown values are either replaced by a default (task types,
 * flow presets, export extensions) or dropped with no call at all (copies, starters, batch
 * reasons, next-step commands). Then it calls track for a plain count, trackOnce with a key, or
 * firstUse for a feature flag. The object holds only constant lists and keeps no other state.
 */
package com.alrerix.android.net

import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.media.AudioTrackExtractor

/**
 * Typed vocabulary for the local usage-counter events this product emits.
 *
 * Call sites state an event (`UsageEvents.taskCreated(...)`), and the event
 * string appears once, here.
 *
 * `imported(kind, from)` drops any value outside its closed sets.
 */
object UsageEvents {

    // ── Closed value sets ─────────────────────────────────────────────────────
    // What a call site may pass.

    val TASK_TYPES: List<String> = listOf("task", "recurring", "habit", "vice")
    /**
     * "neutral" is also the value flowCreated records for a null or unlisted preset.
     */
    val FLOW_PRESETS: List<String> = listOf("ventas", "metas", "proyectos", "resolucion", "ciclo", "neutral")
    /**
     * "other" is listed, but exported maps it and every unlisted extension to "other" anyway.
     */
    val EXPORT_KINDS: List<String> = listOf("pdf", "docx", "md", "html", "txt", "epub", "audio", "backup", "other")
    val IMPORT_KINDS: List<String> = listOf("file", "folder", "vault", "url", "audio", "video", "document", "backup", "leads")
    val IMPORT_ORIGINS: List<String> = listOf("share", "open_with", "picker", "drive", "paste", "drop")
    /**
     * A value outside this list makes copied record nothing.
     */
    val COPIED: List<String> = listOf("note", "link", "answer", "transcript")

    /** Discover entry points. */
    val STARTERS: List<String> = listOf(
        "summary", "agreed", "tasks", "tags", "search", "folders", "notes",
        "batch_common", "batch_tasks", "batch_differences",
    )

    /** Closed vocabulary for a batch that is waiting on something. */
    val BATCH_WAITING: List<String> = listOf("no_network", "no_credits", "copying", "app_closed")

    // Next-step command to the suffix of its hint bucket.
    private val NEXT_STEPS = mapOf(
        "summary" to "summary", "ask" to "ask_ai", "export" to "export", "move" to "move",
    )

    // ── Notes ─────────────────────────────────────────────────────────────────

    /** Deduped per note id. */
    fun noteOpened(id: String) = UsageCounts.trackOnce(id, "note_opened")

    fun noteCreated() = UsageCounts.track("note_created")

    /** Deduped per note id, like [noteOpened]. */
    fun noteEdited(id: String) = UsageCounts.trackOnce(id, "note_edited")

    fun folderCreated() = UsageCounts.track("folder_created")

    // ── Tasks ─────────────────────────────────────────────────────────────────

    fun taskCreated(type: String?) {
        // A null or unlisted type is counted as "task", so "chore" records task_created with
        // "task".
        val kind = type?.takeIf { it in TASK_TYPES } ?: "task"
        UsageCounts.track("task_created", kind)
        // Every task type marks the coarse "task" first use.
        UsageCounts.firstUse("task")
    }

    /**
     * Uses the same coercion as taskCreated, but records no first use.
     */
    fun taskCompleted(type: String?) {
        val kind = type?.takeIf { it in TASK_TYPES } ?: "task"
        UsageCounts.track("task_completed", kind)
    }

    // ── Flows and graph ───────────────────────────────────────────────────────

    fun flowCreated(preset: String?) {
        // A null or unlisted preset falls back to "neutral".
        val kind = preset?.takeIf { it in FLOW_PRESETS } ?: "neutral"
        UsageCounts.track("flow_created", kind)
        UsageCounts.firstUse("flow")
    }

    fun cardMoved() = UsageCounts.track("flow_card_moved")

    fun graphOpened() {
        UsageCounts.track("graph_opened")
        UsageCounts.firstUse("graph")
    }

    // ── The vault ─────────────────────────────────────────────────────────────

    fun vaultMounted() = UsageCounts.track("vault_mounted")

    // ── Imports ───────────────────────────────────────────────────────────────

    /** Total plus origin. */
    fun imported(kind: String, from: String) {
        // The two checks are independent: an unknown kind with a known origin still records the
        // origin.
        if (kind in IMPORT_KINDS) UsageCounts.track("import", kind)
        if (from in IMPORT_ORIGINS) UsageCounts.track("import_from", from)
    }

    /** Classifies an imported file as "video" or "audio". */
    fun media(type: String?, name: String?): String =
        if (AudioTrackExtractor.isVideo(type.orEmpty(), name.orEmpty())) "video" else "audio"

    // ── Exports and copies ────────────────────────────────────────────────────

    fun exported(extension: String) {
        val ext = extension.lowercase()
        // The extension is lowercased first, so "PDF" records "pdf" and "zip" records "other".
        UsageCounts.track("export", if (ext in EXPORT_KINDS && ext != "other") ext else "other")
    }

    fun copied(what: String) {
        if (what in COPIED) UsageCounts.track("copy", what)
    }

    fun shared() = UsageCounts.track("share")

    // ── Credits, meetings, dictation ──────────────────────────────────────────

    fun pricingOpened() = UsageCounts.track("pricing_opened")

    /** Deduped under the "credits" key. */
    fun limitReached() = UsageCounts.trackOnce("credits", "limit_reached")

    fun meetingStarted(page: Boolean) {
        // A true page records "virtual" and a false one records "presencial".
        UsageCounts.track("meeting_started", if (page) "virtual" else "presencial")
        UsageCounts.firstUse("meeting")
    }

    /** Deduped per take. */
    fun dictationFinished(take: String, outcome: String) =
        UsageCounts.trackOnce(take, "dictation_finished", outcome)

    /** Counts in-app dictations only; insertions into external fields are skipped. */
    fun inAppDictationFinished(session: CaptureSession, outcome: String) {
        // Only DICTATION sessions count. A null anchor is read as empty, so it passes the
        // external-field check below.
        if (session.kind != CaptureKind.DICTATION) return
        if (session.destination.insertionAnchor.orEmpty().startsWith("external-field:")) return
        // The session id serves as the take key.
        dictationFinished(session.id, outcome)
    }

    fun dictationStarted(source: String) =
        UsageCounts.track("dictation_started", source)

    // ── Meeting entry provenance ──────────────────────────────────────────────

    fun meetingEntry(variant: String) = UsageCounts.track("meeting_entry", variant)

    // ── Discovery ─────────────────────────────────────────────────────────────

    fun starter(key: String) {
        // Lowercases the key and turns hyphens into underscores, so "Batch-Tasks" matches and
        // records "starter_batch_tasks"; an unlisted key records nothing.
        val k = key.lowercase().replace('-', '_')
        if (k in STARTERS) UsageCounts.track("discover", "starter_$k")
    }

    /**
     * Keyed by the capture, with Long.MAX_VALUE passed as windowMs instead of the default.
     */
    fun nextStepsShown(capture: String) = UsageCounts.trackOnce(
        capture, "hint", "after_transcript_shown",
        windowMs = Long.MAX_VALUE,
    )

    fun nextStep(command: String) {
        // "close" is handled before the map lookup and records only the dismissal.
        if (command == "close") {
            UsageCounts.track("hint", "after_transcript_dismissed")
            return
        }
        // Unknown commands record nothing. Known ones record the shared acted count and then a
        // command-specific one: "ask" records after_transcript_acted, then
        // after_transcript_ask_ai.
        val what = NEXT_STEPS[command] ?: return
        UsageCounts.track("hint", "after_transcript_acted")
        UsageCounts.track("hint", "after_transcript_" + what)
    }

    /** Coarse first-use flags. */
    fun firstUse(feature: String) = UsageCounts.firstUse(feature)

    /** Deduped per batch and reason. */
    fun batchWaiting(reason: String, batch: String) {
        // An unlisted reason records nothing. The key joins batch and reason with a colon, as in
        // "b1:no_network", and Long.MAX_VALUE is passed as windowMs.
        if (reason in BATCH_WAITING)
            UsageCounts.trackOnce(
                "$batch:$reason", "batch_waiting", reason,
                windowMs = Long.MAX_VALUE,
            )
    }
}
