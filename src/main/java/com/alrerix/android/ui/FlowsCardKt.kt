/*
 * Composable pieces and helpers for a flow card's detail view: confirm dialogs that delete a card
 * attachment or history entry through FlowActions.command, property rows, and a short scrollable
 * event list whose rows open a read-only viewer. Card title and stage come first from a matching
 * row in state.cards and otherwise from FlowCardSnapshots for the current tab. The rest are pure
 * helpers that parse dates, format sizes and times, check inbox references and URIs, and block a
 * background caller on a native confirmation dialog.
 */
package com.alrerix.android.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.text.format.DateFormat
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.activityRef
import com.alrerix.android.flows.tr
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

@Composable
fun FlowFileDelete(state: FlowsState, actions: FlowActions, record: FlowRecord) {
    // The dialog is closed by clearing state.deletingFile before the command is sent. The
    // attachment id sent is the record's "_id" text, and record.id is passed as the fallback
    // argument.
    ConfirmDialog(
        tr("¿Eliminar archivo?", "Delete file?"),
        tr("¿Eliminar {0} de esta tarjeta?", "Delete {0} from this card?", record.text("name")),
        tr("Eliminar archivo", "Delete file"),
        onConfirm = {
            state.deletingFile = null
            actions.command("attachment", record.id, "crm:deleteCardAttachment", JSONObject().put("id", record.text("_id", record.id)), null)
        },
        onDismiss = { state.deletingFile = null },
        modifier = Modifier.testTag("attachment-delete-confirm"),
    )
}

@Composable
fun FlowEventDelete(state: FlowsState, actions: FlowActions, record: FlowRecord) {
    // Records of type "event" go to crm:deleteNote with an "eventId" key. Every other type goes to
    // crm:deleteActivity with an "id" key. Both send record.activityRef as the value.
    ConfirmDialog(
        tr("¿Eliminar entrada del historial?", "Delete history entry?"),
        tr(
            "La entrada se borra del historial de esta tarjeta y no se puede recuperar.",
            "The entry is deleted from this card's history and cannot be recovered.",
        ),
        tr("Eliminar", "Delete"),
        onConfirm = {
            state.deletingEvent = null
            val isEvent = record.type == "event"
            actions.command(
                record.type,
                record.id,
                if (isEvent) "crm:deleteNote" else "crm:deleteActivity",
                JSONObject().put(if (isEvent) "eventId" else "id", record.activityRef),
                null,
            )
        },
        onDismiss = { state.deletingEvent = null },
        modifier = Modifier.testTag("event-delete-confirm"),
    )
}

@Composable
fun FlowProperty(
    icon: String,
    label: String,
    value: String,
    trailing: Pair<String, () -> Unit>? = null,
    click: (() -> Unit)? = null,
) {
    // With a trailing action, the row's vertical padding is 0 and its end padding shrinks to 8dp,
    // because the trailing text brings its own 48dp height and 8dp side padding. Without one, the
    // row keeps 8dp top and bottom and 20dp at the end.
    val palette = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(click?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(start = 20.dp, top = if (trailing != null) 0.dp else 8.dp, end = if (trailing != null) 8.dp else 20.dp, bottom = if (trailing != null) 0.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(icon, 20, palette.ter)
        NText(label, fontSize = 13, color = palette.ter, modifier = Modifier.width(96.dp))
        // A clickable row shows its value in the main text colour, and a plain row uses the
        // secondary colour.
        NText(value, fontSize = 14, color = if (click == null) palette.sec else palette.text, modifier = Modifier.weight(1f))
        trailing?.let { (text, action) ->
            NText(
                text,
                fontSize = 12,
                color = palette.primary,
                modifier = Modifier
                    .height(48.dp)
                    .clickable(onClick = action)
                    .padding(horizontal = 8.dp)
                    .wrapContentHeight(),
            )
        }
    }
}

private val FlowRecord.isOverdue: Boolean
    get() {
        // due_day wins over due_date. A record with both blank or missing is never overdue.
        val value = optionalText("due_day").takeIf { it.isNotBlank() } ?: optionalText("due_date").takeIf { it.isNotBlank() } ?: return false
        // Only the first ten characters are parsed, so a full timestamp is read by its
        // calendar-day prefix. Text that does not parse counts as not overdue.
        val day = runCatching { LocalDate.parse(value.take(10)) }.getOrNull() ?: return false
        // Only a day strictly before today in the device zone is overdue, so a card due today is
        // not.
        return day < LocalDate.now(ZoneId.systemDefault())
    }

private fun FlowRecord.displayTitle(): String =
    text("title", text("name", tr("Sin título", "Untitled")))

private fun cardTitle(state: FlowsState): String {
    // A live row from state.cards is preferred. The snapshot title is used next, and an empty
    // string when neither has the card.
    val record = state.tab.nativeRecord(state.viewedCardId, state.cards)
    if (record != null) return record.displayTitle()
    return FlowCardSnapshots.value(state.tab)[state.viewedCardId]?.title ?: ""
}

private fun cardStage(state: FlowsState): FlowStage? =
    state.tab.nativeRecord(state.viewedCardId, state.cards)?.stageValue()
        ?: FlowCardSnapshots.value(state.tab)[state.viewedCardId]?.column

private fun cardOwnerColor(record: FlowRecord): String =
    if (record.text("owner_uid") == FlowModel.currentUid) rgb(9, 90, 212) else rgb(15, 118, 110)

/**
 * Only the exact text "true" marks a file as pinned.
 */
private fun isInboxFile(record: FlowRecord): Boolean = record.text("pinned", "false") == "true"

/**
 * Each suggestion becomes a minimal record holding only a title and owner_uid. The owner_uid comes
 * from the suggestion's current_uid, with FlowModel.currentUid as the fallback argument, so
 * cardOwnerColor can colour it.
 */
private fun FlowEvent.inboxSuggestionRecords(): List<FlowRecord> =
    metaList("suggestions").map { suggestion ->
        FlowRecord(
            id = suggestion.text("id"),
            type = suggestion.text("type"),
            payload = mapOf(
                "title" to suggestion.text("title"),
                "owner_uid" to suggestion.text("current_uid", FlowModel.currentUid),
            ),
        )
    }

private fun isInteractiveInboxKind(kind: String): Boolean =
    kind in setOf("managed_note", "managed_draft", "input_request")

private fun requireInboxTarget(id: String) {
    if (id.isBlank()) error(tr("El mensaje llegó sin referencia.", "The message has no reference."))
}

/**
 * Refs are trimmed, blanks dropped and duplicates removed in first-seen order, so [" a ", "a", ""]
 * becomes ["a"].
 */
private fun List<String>.serverSafeInboxRefs(): List<String> =
    map(String::trim).filter(String::isNotBlank).distinct()

private fun requireServerSafeInboxRefs(label: String, ids: List<String>): List<String> {
    val safeIds = ids.serverSafeInboxRefs()
    // A list is refused when nothing is left after cleaning, or when any ref still carries the
    // "local:" prefix.
    if (safeIds.isEmpty() || safeIds.any { it.startsWith("local:") }) {
        error(
            tr(
                "$label aún no tiene referencia verificada por el servidor. Sincroniza antes de confirmar.",
                "$label does not have a server-verified reference yet. Sync before confirming.",
            ),
        )
    }
    return safeIds
}

/**
 * The caller must not be on the UI thread, because the dialog is posted there and the caller waits
 * on the latch until it closes. This throws at once if appContext does not unwrap to an Activity.
 */
private fun requireInboxActionConfirmation(title: String, message: String): Boolean {
    val activity = appContext.findActivity()
        ?: error(tr("La confirmación nativa no está disponible.", "Native confirmation is unavailable."))
    var result = false
    var completed = false
    val latch = CountDownLatch(1)
    activity.runOnUiThread {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                result = true
                completed = true
                latch.countDown()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                result = false
                completed = true
                latch.countDown()
            }
            .setOnCancelListener {
                result = false
                completed = true
                latch.countDown()
            }
            .show()
    }
    latch.await()
    if (!completed) error(tr("La confirmación se interrumpió.", "Confirmation was interrupted."))
    return result
}

private fun Context.findActivity(): Activity? {
    var current: Context? = this
    // The loop walks the baseContext chain of wrappers until it meets an Activity. It returns null
    // when it reaches a context that is not a ContextWrapper.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

private fun breadcrumbTop(scroll: ScrollState): Boolean {
    // linearTraversalOffset gives 0f for index 0 and null for any other index, and a null offset
    // counts as top. With index 0 the target is 0, so the comparison is scroll.value <= -0.5.
    val target = linearTraversalOffset(0) ?: return true
    return scroll.value <= target - 0.5f
}

private fun linearTraversalOffset(index: Int): Float? =
    if (index == 0) 0f else null

@Composable
private fun mutedLine(text: String) {
    NText(text, fontSize = 12, color = NotesTheme.palette.sec, lineHeight = 17.sp)
}

@Composable
private fun NativeCardEvents(events: List<FlowEvent>) {
    var viewing by remember { mutableStateOf<List<FlowEvent>?>(null) }
    // An empty list shows a single centred dash instead of the list, and no viewer state is used.
    if (events.isEmpty()) {
        Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.Center) {
            NText("—", fontSize = 14, color = NotesTheme.palette.sec)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp, max = min(178.dp, (events.size * 48).dp)),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
    ) {
        // Keys use event.id, so ids must be unique within the list or LazyColumn will fail.
        items(events, key = { it.id }) { event ->
            Row(
                Modifier.fillMaxWidth().clickable { viewing = listOf(event) }.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Symbol(if (event.kind == "note") "note_add" else "history", 18, NotesTheme.palette.sec)
                Column(Modifier.weight(1f)) {
                    NText(
                        event.bodyText,
                        fontSize = 13,
                        color = NotesTheme.palette.text,
                        maxLines = 2,
                    )
                    NText(
                        "${eventKindLabel(event.kind)} · ${shortTime(event.atMs)}",
                        fontSize = 11,
                        color = NotesTheme.palette.ter,
                    )
                }
            }
        }
    }
    // The viewer shows only the first event in the list, titled by its attribution. Confirming and
    // dismissing both just close it.
    viewing?.let { items ->
        ConfirmDialog(
            title = items.first().attributionText,
            message = items.first().bodyText,
            actionLabel = tr("Cerrar", "Close"),
            onConfirm = { viewing = null },
            onDismiss = { viewing = null },
            modifier = Modifier.testTag("flow-event-viewer"),
        )
    }
}

@Composable
private fun eventKindLabel(kind: String): String = when (kind) {
    "note" -> tr("Nota", "Note")
    "call" -> tr("Llamada", "Call")
    "email" -> tr("Correo", "Email")
    "task" -> tr("Tarea", "Task")
    "meeting" -> tr("Reunión", "Meeting")
    else -> tr("Evento", "Event")
}

@Composable
private fun eventDate(value: Long?): String = value?.let {
    // The date uses the device's locale date format for the given epoch millis.
    DateFormat.getDateFormat(appContext).format(it)
} ?: tr("Sin fecha", "No date")

@Composable
private fun eventDateTime(value: Long?): String = value?.let {
    "${eventDate(it)} · ${DateFormat.getTimeFormat(appContext).format(it)}"
} ?: eventDate(value)

@Composable
private fun fileSize(value: Long?): String = when {
    value == null -> tr("Sin tamaño", "No size")
    // Integer division truncates, so 1536 bytes shows "1 KB" and 3145728 bytes shows "3.0 MB".
    value < 1024 -> "$value B"
    value < 1024 * 1024 -> "${value / 1024} KB"
    else -> "%.1f MB".format(value / 1024.0 / 1024.0)
}

@Composable
private fun shortTime(value: Long?): String {
    val timestamp = value ?: return tr("Sin fecha", "No date")
    // The pattern comes from Prefs, so the output follows the user's chosen date-time format.
    return DateFormat.format(Prefs.preferredDateTimeFormat(appContext), timestamp).toString()
}

@Composable
private fun shortDate(value: String): String =
    value.take(10).takeIf { it.isNotBlank() }?.chronologyLabel { DateFormat.format("MMM d", it).toString() }
        ?: value

/**
 * Parsers are tried in order: a UTC instant, then an offset date-time, then the leading ten
 * characters as a local day at midnight in the device zone. The result is null only when all three
 * fail.
 */
private fun String.chronologyLabel(format: (Long) -> String): String? = runCatching {
    format(Instant.parse(this).toEpochMilli())
}.recoverCatching {
    format(OffsetDateTime.parse(this).toInstant().toEpochMilli())
}.getOrNull() ?: runCatching {
    format(LocalDate.parse(take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
}.getOrNull()

/**
 * The millis are converted in the device zone, so the same instant can give a different ISO day on
 * devices in other zones.
 */
private fun Long.toDatabaseDay(): String =
    Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate().toString()

private fun String.toStartOfDay(): Long? = runCatching {
    LocalDate.parse(take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}.getOrNull()

/**
 * Text with an explicit offset keeps it. Text that only parses as an Instant is placed at UTC, and
 * anything else gives null.
 */
private fun String.asDateTime(): OffsetDateTime? = runCatching {
    OffsetDateTime.parse(this)
}.getOrElse { runCatching { Instant.parse(this).atOffset(ZoneOffset.UTC) }.getOrNull() }

private fun FlowRecord.stageValue(): String? =
    optionalText("stage").ifBlank { optionalText("column") }.ifBlank { optionalText("crm_stage") }.takeIf { it.isNotBlank() }

private fun String.fileUri(): Uri {
    // Blank input, a parse failure or a scheme other than content or file all raise the same
    // "invalid" error.
    val value = trim().ifBlank { error("invalid") }
    return try {
        Uri.parse(value)
    } catch (_: IllegalArgumentException) {
        error("invalid")
    }.takeIf { uri -> uri.scheme in setOf("content", "file") } ?: error("invalid")
}

private fun FlowTab.nativeListSource(): String? = when (this) {
    FlowTab.Leads -> "crm_leads"
    FlowTab.Tasks -> "crm_tasks"
    FlowTab.Files -> "crm_card_files"
    else -> null
}

/**
 * A null tab, or a tab with no native source, gives null. Otherwise the row must match both the
 * tab's source type and the id.
 */
private fun FlowTab?.nativeRecord(id: String, rows: List<FlowRecord>): FlowRecord? =
    this?.nativeListSource()?.let { source ->
        rows.firstOrNull { it.type == source && it.id == id }
    }
