/*
 * Renders the pieces of a flow card: file attachment rows, section headers, stage chips and task
 * rows. File rows read a field's string value through flowStoredFile, which decides whether the
 * value is an uploaded file (open and replace) or plain or empty text. Task rows derive their look
 * from custom field values (taskState, urgency, due, assignee) and from the stage metadata that
 * flowStateMeta returns for the current state. All composables read colors from LocalNotesPalette.
 * They send user intent out through callbacks or FlowActions and hold no state of their own.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONArray
import org.json.JSONObject
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// ---------------------------------------------------------------------------
// Shared building blocks
// ---------------------------------------------------------------------------

@Composable
private fun FlowFilePill(
    value: String,
    onOpen: (() -> Unit)?,
    onPick: () -> Unit,
    onRemove: (() -> Unit)?,
) {
    val palette = LocalNotesPalette.current
    // A value counts as a file only when it parses as JSON with a non-blank url. Any other
    // non-blank string is shown as plain text and still offers Remove.
    val stored = flowStoredFile(value)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol("attach_file", size = 20, color = palette.Ter)
        Text(
            value = tr("Archivo", "File"),
            fontSize = 13,
            color = palette.Ter,
            modifier = Modifier.width(96.dp),
        )
        // Shows the stored file name, or the raw value, or "No file" when blank. Only a parsed
        // file gets the primary color and a tap target.
        Text(
            value = stored?.text("name") ?: value.ifBlank { tr("Sin archivo", "No file") },
            fontSize = 14,
            color = if (stored != null) palette.Primary else palette.Ter,
            modifier = Modifier
                .weight(1f)
                .then(
                    if (stored != null) {
                        // Callers must pass a non-null onOpen whenever the value parses as a
                        // stored file. The minimum 48dp height keeps the tap area usable while
                        // wrapContentHeight keeps the text vertically centred.
                        Modifier
                            .heightIn(min = 48.dp)
                            .clickable(onClick = onOpen!!)
                            .wrapContentHeight()
                    } else {
                        Modifier
                    },
                ),
        )
        TextAction(
            onClick = onPick,
            content = {
                Text(
                    value = if (stored == null) tr("Adjuntar", "Attach") else tr("Reemplazar", "Replace"),
                    fontSize = 13,
                    color = palette.Primary,
                )
            },
            modifier = Modifier.heightIn(min = 48.dp),
        )
        // Remove appears for any non-blank value, parsed or not, so onRemove must be non-null in
        // that case.
        if (value.isNotBlank()) {
            TextAction(
                onClick = onRemove!!,
                content = {
                    Text(
                        value = tr("Quitar", "Remove"),
                        fontSize = 13,
                        color = palette.Err,
                    )
                },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

/**
 * Works like FlowFilePill but is bound to one custom field of a record. Open, pick and remove go
 * straight to FlowActions instead of caller lambdas.
 */
@Composable
private fun FlowFileField(
    record: FlowRecord,
    field: JSONObject,
    value: String,
    state: FlowsState,
    actions: FlowActions,
) {
    val palette = LocalNotesPalette.current
    val stored = flowStoredFile(value)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol("attach_file", size = 20, color = palette.Ter)
        NText(
            value = field.text("label"),
            fontSize = 13,
            color = palette.Ter,
            modifier = Modifier.width(96.dp),
            maxLines = 1,
        )
        NText(
            value = stored?.text("name") ?: value.ifBlank { tr("Sin archivo", "No file") },
            fontSize = 14,
            color = if (stored != null) palette.Primary else palette.Ter,
            modifier = Modifier
                .weight(1f)
                .then(
                    if (stored != null) {
                        // The URL, name and MIME type all come from the same parsed object, so
                        // opening needs no further lookup.
                        Modifier
                            .heightIn(min = 48.dp)
                            .clickable {
                                actions.openFile(
                                    stored.text("url"),
                                    stored.text("name"),
                                    stored.text("mime"),
                                )
                            }
                            .wrapContentHeight()
                    } else {
                        Modifier
                    },
                ),
            maxLines = 1,
        )
        // Picking a file is keyed by the field's key. Storing the result into the record is left
        // to pickFieldFile.
        TextAction(
            onClick = { actions.pickFieldFile(record, field.text("key")) },
            content = {
                NText(
                    value = if (stored == null) tr("Adjuntar", "Attach") else tr("Reemplazar", "Replace"),
                    fontSize = 13,
                    color = palette.Primary,
                )
            },
            modifier = Modifier.heightIn(min = 48.dp),
        )
        // Remove rewrites the whole customFields array rather than patching one entry. Every entry
        // with this key is dropped and one entry with an empty value is appended. For example,
        // [{key:a,value:x},{key:f,value:{url…}}] becomes [{key:a,value:x},{key:f,value:""}], so
        // the field moves to the end of the list.
        if (value.isNotBlank()) {
            TextAction(
                onClick = {
                    state.markUndo(listOf(record))
                    actions.update(
                        "card",
                        record.id,
                        JSONObject().put(
                            "customFields",
                            JSONArray(
                                record.list("customFields")
                                    .filter { it.text("key") != field.text("key") }
                                    .plus(
                                        JSONObject()
                                            .put("key", field.text("key"))
                                            .put("value", ""),
                                    ),
                            ),
                        ),
                    )
                },
                content = {
                    NText(tr("Quitar", "Remove"), fontSize = 13, color = palette.Err)
                },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

/** Parses a stored file value; returns it only when it is a JSON object with a non-blank url. */
fun flowStoredFile(value: String): JSONObject? {
    // runCatching turns a JSON parse failure into null, so plain file names and empty strings
    // never throw here.
    val parsed = runCatching { JSONObject(value) }.getOrNull()
    return if (parsed != null && parsed.text("url").isNotBlank()) parsed else null
}

@Composable
private fun FlowSectionHeader(title: String, count: Int, trailing: (() -> Unit)? = null) {
    // Shows an uppercased title on the left. Any trailing content, then an 8dp gap and the count,
    // are pushed to the right because the title takes all remaining weight.
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title.uppercase(),
            color = palette.Ter,
            fontSize = 12,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.4f.sp,
            modifier = Modifier.weight(1f),
        )
        if (trailing != null) trailing()
        Spacer(Modifier.width(8.dp))
        Text(
            count.toString(),
            color = palette.Ter,
            fontSize = 12,
        )
    }
}

/** Stage pill; the active one wears its stage color. */
@Composable
private fun FlowStateChip(
    label: String,
    color: Color,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // The click handler does nothing, so the chip is display only. Selection styling comes
    // entirely from flowChipColors and the active flag.
    val chip = flowChipColors(color, active)
    OutlinedFlatChip(
        onClick = {},
        selected = active,
        modifier = modifier,
        label = { Text(label, fontSize = 12, maxLines = 1) },
        colors = chip.colors,
        border = chip.border,
    )
}

// ---------------------------------------------------------------------------
// Task row
// ---------------------------------------------------------------------------

/** Relative due label: "29 jun", "mañana", "hoy", "ayer" (marked when overdue). */
private fun relativeDueDate(ts: Long, now: Long): String {
    // Days are counted as whole 86,400,000 ms periods since the epoch. floorDiv rounds down for
    // negative timestamps too. For example, ts = 2·day+5 and now = 3·day give delta −1, which
    // yields "yesterday · late".
    val day = 86_400_000L
    val dueDay = Math.floorDiv(ts, day)
    val today = Math.floorDiv(now, day)
    val delta = dueDay - today
    // The day difference uses UTC day boundaries, but the fallback date is formatted in the system
    // zone.
    return when (delta) {
        0L -> tr("hoy", "today")
        1L -> tr("mañana", "tomorrow")
        -1L -> tr("ayer", "yesterday")
        else -> {
            // Dates more than one day away in either direction fall through to a short localized
            // day and month.
            val formatter = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
            val instant = java.time.Instant.ofEpochMilli(ts)
            instant.atZone(ZoneId.systemDefault()).toLocalDate().format(formatter)
        }
    } + if (delta < 0) tr(" · vencida", " · late") else ""
}

/**
 * Task row: title, a meta line (due date and assignee), an urgency pill and a
 * hairline divider. Tap runs the primary action, long-press opens the action
 * sheet; in select mode the icon becomes the drag handle.
 */
@Composable
private fun FlowTaskRow(
    record: FlowRecord,
    fields: List<JSONObject>,
    config: FlowConfig,
    selected: Boolean,
    selectMode: Boolean,
    now: Long,
    onPrimary: () -> Unit,
    onLongPress: () -> Unit,
    dragModifier: Modifier,
    showDivider: Boolean,
) {
    // The row's look follows the stage: the stage gives the icon, color and label, and a "done"
    // stage dims the row.
    val palette = LocalNotesPalette.current
    val state = customValue(fields, "taskState")
    val meta = flowStateMeta(config, state)
    // A dimmed row shows a grey struck-through title and hides the urgency pill.
    val dim = meta.state == "done"
    val urgent = customValue(fields, "urgency") == "urgent"
    // The urgency label comes from the last urgency option of a default FlowConfig, not the config
    // passed in. When no options exist, the pill label is empty.
    val urgencyChipJson = flowChipOptions(
        FlowConfig(),
        "card",
        "urgency",
        "Prioridad",
        "Priority",
    ).lastOrNull()
    // The selection tint is drawn over the surface color. Tap and long-press cover the whole row
    // before the fixed 64dp height and padding are applied.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.Surface)
            .then(if (selected) Modifier.background(palette.PrimarySoft) else Modifier)
            .combinedClickable(onClick = onPrimary, onLongClick = onLongPress)
            .height(64.dp)
            .padding(start = 20.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In select mode the icon becomes a drag handle carrying dragModifier and has no click of
        // its own. Otherwise tapping the icon runs the same primary action as tapping the row.
        Icon(
            painter = icon(if (selectMode) "dragHandle" else meta.icon),
            contentDescription = null,
            tint = if (selected) palette.Primary else meta.color,
            modifier = Modifier
                .size(26.dp)
                .then(if (selectMode) dragModifier else Modifier)
                .then(
                    if (!selectMode) {
                        Modifier.clickable(onClick = onPrimary)
                    } else {
                        Modifier
                    }
                )
                .padding(1.dp),
        )
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                value = record.text("title"),
                fontSize = 14,
                fontWeight = FontWeight.Medium,
                color = if (dim) palette.Ter else palette.OnSurf,
                textDecoration = if (dim) TextDecoration.LineThrough else TextDecoration.None,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // A due value that does not parse as epoch milliseconds is treated as no due date.
            val due = customValue(fields, "due").toLongOrNull()
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With a due date, the line shows the relative label in the stage color. Without
                // one, it shows the stage label in the tertiary color.
                Text(
                    value = if (due == null) dim.let { null } ?: meta.label
                    else relativeDueDate(due, now),
                    fontSize = 11,
                    color = if (due == null) palette.Ter else meta.color,
                )
                // The assignee is shown only when non-blank and is cut off with an ellipsis so the
                // meta line stays one row high.
                customValue(fields, "assignee").takeIf { it.isNotBlank() }?.let { assignee ->
                    Text(
                        value = assignee,
                        fontSize = 11,
                        color = palette.Ter,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        if (urgent && !dim) {
            // The urgency pill is drawn in the stage color, not a separate urgency color.
            val urgencyChip = meta.color
            Pill(
                label = urgencyChipJson?.text("label").orEmpty(),
                color = urgencyChip,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
    // The divider starts at 56dp so it lines up with the title column: 20dp start padding plus the
    // 26dp icon plus the 10dp column padding.
    if (showDivider) HorizontalDivider(Modifier.padding(start = 56.dp), color = palette.Line)
}
