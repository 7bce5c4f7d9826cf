package com.alrerix.android.overlay

import android.os.PersistableBundle
import com.alrerix.android.net.ConvexClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Clipboard sync rules as pure functions: the tool-to-kind mapping, the clipboard sensitivity
 * flag, the cursor and arrival rules, and the response parsing.
 */
internal object ClipSyncRules {
    /** The platform flag a source sets on clips that must be treated as secret. */
    const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

    /** Character limit for synced clips. */
    const val MAX_CHARS = 10_000

    /** Wire name of a clip kind; the FROM_* tags are viewer-only and have none. */
    fun kind(kind: ClipKind): String? = when (kind) {
        ClipKind.COPIED -> "copy"
        ClipKind.DICTATED -> "dictation"
        ClipKind.TRANSLATED -> "translation"
        ClipKind.CORRECTED -> "correction"
        ClipKind.ANSWERED -> "answer"
        ClipKind.SHARED -> "share"
        ClipKind.SENT -> "sent"
        ClipKind.FROM_COMPUTER, ClipKind.FROM_PHONE -> null
    }

    /** Which kind a finished companion tool produces; any other tool counts as a copy. */
    fun of(tool: CompanionTool): ClipKind = when (tool) {
        CompanionTool.DICTATE -> ClipKind.DICTATED
        CompanionTool.TRANSLATE -> ClipKind.TRANSLATED
        CompanionTool.CORRECT -> ClipKind.CORRECTED
        CompanionTool.ASK, CompanionTool.PROMPT -> ClipKind.ANSWERED
        else -> ClipKind.COPIED
    }

    /** Whether a clip is flagged sensitive by its source through [EXTRA_IS_SENSITIVE]. */
    fun sensitive(extras: PersistableBundle?): Boolean =
        extras?.getBoolean(EXTRA_IS_SENSITIVE, false) ?: false

    /** Rows strictly past [after], oldest first, minus our own device id. */
    @Throws(JSONException::class)
    fun arrivals(rows: JSONArray, after: Long, device: String): List<RemoteClip> =
        (0 until rows.length()).map { rows.getJSONObject(it) }.map {
            RemoteClip(
                it.getLong("seq"),
                it.getString("text"),
                it.getString("device"),
                it.getString("deviceId"),
                it.getLong("createdAt"),
            )
        }
            .filter { it.seq > after && it.deviceId != device }
            .sortedBy { it.seq }

    /**
     * The newest desktop clip, if it is past [applied] — only once the cursor [after] is set.
     */
    fun toApply(
        list: List<RemoteClip>,
        after: Long,
        applied: Long,
    ): RemoteClip? {
        if (after <= 0L) return null
        val candidate = list.lastOrNull { it.device == "desktop" } ?: return null
        return candidate.takeIf { it.seq > applied }
    }

    /**
     * A remote clip may overwrite the clipboard unless the phone's own copy ([phoneAt]) is newer;
     * equal times overwrite.
     */
    fun overwrites(clip: RemoteClip, phoneAt: Long?): Boolean =
        phoneAt?.let { it <= clip.createdAt } != false

    /** The account's sync switch from a settings answer; `null` when it is not set. */
    fun accountSwitch(answer: JSONObject): Boolean? =
        if (answer.isNull("enabled")) null else answer.optBoolean("enabled")

    /**
     * The next cursor after a batch: the newest seq in [rows], never below [after], or [after]
     * if the batch is empty.
     */
    @Throws(JSONException::class)
    fun lastSeq(rows: JSONArray, after: Long): Long =
        (0 until rows.length()).maxOfOrNull { rows.getJSONObject(it).getLong("seq") }?.coerceAtLeast(after) ?: after

    /** Throttling (403, 429), server errors (5xx) and non-Convex failures mean waiting and trying
     *  again; any other Convex answer is final. */
    fun waits(e: Exception): Boolean = e !is ConvexClient.ConvexException || when (e.code) {
        403, 429 -> true
        else -> e.code >= 500
    }

}
