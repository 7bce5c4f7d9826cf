/*
 * Decides whether text may be written into a field. decide compares an earlier snapshot with a
 * fresh one, and either refuses with the first check that fails or returns the range and the full
 * new text; the other functions answer smaller questions around that write.
 */
package com.alrerix.android.overlay

import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.max
import kotlin.math.min

object InsertionPolicy {
    /**
     * Dictate and ask insert at the cursor; every other tool replaces the source text.
     */
    fun mode(tool: CompanionTool): InsertMode =
        if (tool == CompanionTool.DICTATE || tool == CompanionTool.ASK) InsertMode.CURSOR else InsertMode.REPLACE_SOURCE

    fun decide(
        original: FieldSnapshot,
        current: FieldSnapshot?,
        sameNode: Boolean,
        support: FieldSupport,
        replacement: String,
        mode: InsertMode,
        attempted: Boolean = false,
    ): InsertDecision {
        fun refuse(refusal: InsertRefusal): InsertDecision = InsertDecision.Refuse(refusal)
        // Checks run in a fixed order, so the refusal names the first one that fails.
        if (attempted) return refuse(InsertRefusal.ALREADY_ATTEMPTED)
        if (support != FieldSupport.SUPPORTED) return refuse(InsertRefusal.UNSUPPORTED)
        if (current == null) return refuse(InsertRefusal.UNVERIFIABLE)
        if (!sameNode || original.packageName != current.packageName || original.windowId != current.windowId) {
            return refuse(InsertRefusal.FIELD_CHANGED)
        }
        if (original.text != current.text) return refuse(InsertRefusal.CONTENT_CHANGED)
        if (!original.validSelection || !current.validSelection) return refuse(InsertRefusal.UNVERIFIABLE)
        if (original.selectionStart != current.selectionStart || original.selectionEnd != current.selectionEnd) {
            return refuse(InsertRefusal.SELECTION_CHANGED)
        }

        // Replacing the source with no selection rewrites the whole field.
        val wholeField = mode == InsertMode.REPLACE_SOURCE && original.selectionStart == original.selectionEnd
        // Example: text "hello world" with selection 6..11, or reversed as 11..6, gives start 6
        // and end 11; in REPLACE_SOURCE mode with the cursor at 3, start is 0 and end is 11.
        val start = if (wholeField) 0 else min(original.selectionStart, original.selectionEnd)
        val end = if (wholeField) original.text.length else max(original.selectionStart, original.selectionEnd)
        val text = original.text.replaceRange(start, end, replacement)
        return InsertDecision.Allow(InsertPlan(start, end, text))
    }

    /**
     * Needs the same package, window and text, plus either a bare cursor or the original
     * selection.
     */
    fun refocus(original: FieldSnapshot, current: FieldSnapshot): Boolean =
        original.packageName == current.packageName &&
            original.windowId == current.windowId &&
            original.text == current.text &&
            current.validSelection &&
            (current.selectionStart == current.selectionEnd ||
                (current.selectionStart == original.selectionStart && current.selectionEnd == original.selectionEnd))

    /**
     * SET_TEXT only for an empty field whose node offers that action; otherwise paste.
     */
    fun legacyWrite(actions: Collection<Int>, empty: Boolean): LegacyWrite = if (
        empty && actions.contains(AccessibilityNodeInfo.ACTION_SET_TEXT)
    ) {
        LegacyWrite.SET_TEXT
    } else {
        LegacyWrite.PASTE
    }

    /**
     * True only when the clipboard still holds the dictated text.
     */
    fun restoresClipboard(current: String?, dictated: String): Boolean = current == dictated
}
