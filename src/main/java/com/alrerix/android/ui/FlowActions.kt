/*
 * Gathers the operations a screen can trigger into one value of function-typed properties, so UI
 * code can act on records, notes, tasks, files, saved views and outbox rejections without knowing
 * how each is carried out. Several actions report back through a trailing parameter such as done,
 * a String? callback or a List<OutboxOperation> consumer, and the caller's follow-up runs only
 * when the supplied implementation invokes it.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowRejection
import com.alrerix.android.flows.FlowSavedView
import com.alrerix.android.local.OutboxOperation
import org.json.JSONObject

/**
 * Every property defaults to a no-op, or an empty list for linkableTasks and mirrors, so an
 * instance can be built with named arguments for just the handlers a screen uses. An action left
 * at its default does nothing and never calls its callback. Because this is a data class, equals
 * compares the function objects themselves, so two instances built with fresh lambdas are unequal
 * even if the lambdas have the same bodies.
 */
data class FlowActions(
    val create: (
        type: String,
        payload: JSONObject,
        callback: (String) -> Unit,
    ) -> Unit = { _, _, _ -> },
    val update: (String, String, JSONObject) -> Unit = { _, _, _ -> },
    val trash: (String, List<String>, Boolean) -> Unit = { _, _, _ -> },
    val command: (
        type: String,
        targetId: String,
        revision: String,
        payload: JSONObject,
        ui: JSONObject?,
    ) -> Unit =
        { _, _, _, _, _ -> },
    val preference: (String, JSONObject) -> Unit = { _, _ -> },
    val duplicate: (FlowRecord) -> Unit = { },
    val duplicateCard: (
        card: FlowRecord,
        sourceStackId: String,
        targetStackId: String?,
        flowRecord: (String) -> Unit,
    ) -> Unit = { _, _, _, _ -> },
    val context: (FlowRecord) -> Unit = { },
    val exportHistory: (FlowRecord) -> Unit = { },
    val refresh: () -> Unit = { },
    val schedule: (
        record: FlowRecord,
        alarmId: String,
        fireAt: Long,
        label: String,
        fixed: Boolean,
    ) -> Unit =
        { _, _, _, _, _ -> },
    val saveView: (FlowSavedView, Boolean) -> Unit = { _, _ -> },
    val importCards: (sourceStackId: String, cards: List<JSONObject>, done: () -> Unit) -> Unit =
        { _, _, _ -> },
    val export: (filename: String, text: String) -> Unit = { _, _ -> },
    val copy: (String) -> Unit = { },
    val contact: (displayName: String, note: String) -> Unit = { _, _ -> },
    val openNote: (String) -> Unit = { },
    val importFile: () -> Unit = { },
    val discard: (FlowRejection, (List<OutboxOperation>) -> Unit) -> Unit = { _, _ -> },
    val keepNote: (FlowRejection, () -> Unit) -> Unit = { _, _ -> },
    val nextStep: (source: FlowRecord, routine: FlowRecord) -> Unit = { _, _ -> },
    val openTask: (String) -> Unit = { },
    val trashTask: (taskId: String, includeNested: Boolean, done: () -> Unit) -> Unit = { _, _, _ -> },
    val saveNote: (
        note: FlowRecord,
        noteId: String,
        text: String,
        done: () -> Unit,
    ) -> Unit =
        { _, _, _, _ -> },
    val noteAssistant: (
        note: FlowRecord,
        draft: String,
        noteId: String,
        mode: String,
    ) -> Unit =
        { _, _, _, _ -> },
    val attach: (FlowRecord) -> Unit = { },
    val openAttachment: (FlowRecord) -> Unit = { },
    val pickFieldFile: (card: FlowRecord?, fieldId: String) -> Unit = { _, _ -> },
    val openFile: (databaseId: String, cardId: String, fieldId: String) -> Unit = { _, _, _ -> },
    val linkableTasks: () -> List<Pair<String, String>> = { emptyList() },
    val attachTask: (note: FlowRecord, stackId: String) -> Unit = { _, _ -> },
    val mirrors: () -> List<Triple<String, String, Int>> = { emptyList() },
    val openMirror: (String) -> Unit = { },
)
