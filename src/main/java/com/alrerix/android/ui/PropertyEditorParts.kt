/*
 * Pieces the entity property screens share: the inputs an editor hands to PropertyState, the
 * outbox entries and values the state keeps from the repository's streams, the catalog's draft,
 * the conversion of typed text to a stored value per kind, the summary helpers over a snapshot,
 * the editor bar shown above the keyboard and the expanded card of the summary row with the
 * popup placement it opens with.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import com.alrerix.android.R
import com.alrerix.android.flows.tr
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.PropertyRow
import com.alrerix.android.properties.PropertySnapshot
import com.alrerix.android.properties.present
import com.alrerix.android.properties.propertyValueLabel
import java.time.LocalDate
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

/** One input an editor hands to [PropertyState.onInput]. */
sealed interface PropertyInput {
    /** Replaces the draft's value. */
    data class Value(val value: Any?) : PropertyInput

    /** Empties the draft's value. */
    data object Clear : PropertyInput

    /** Queues the draft's value for its field; [done] runs once the write is stored. */
    class Save(val done: () -> Unit = {}) : PropertyInput
}

/** A property write of the outbox as the panel keeps it. */
data class PropertyOutboxEntry(
    val operationId: String,
    val fieldKey: String?,
    val state: String,
    val lastError: String?,
)

fun OutboxOperation.toPropertyOutboxEntry(): PropertyOutboxEntry = PropertyOutboxEntry(
    operationId = operationId,
    fieldKey = JSONObject(payload).optJSONObject("field")?.optString("key"),
    state = state,
    lastError = lastError,
)

fun PropertyRow.toPropertyValue(): PropertyValue = PropertyValue(value)

/** The type a typed editor state edits: the field's definition (kind, options, config). */
typealias TypeProperty = PropertyField

/** The catalog's unsaved input, kept as a draft so the catalog reopens as it was left. */
data class PropertyCatalogDraft(
    val query: String,
    val creating: Boolean,
    val kind: String,
    val options: String,
) {
    fun toJson(): JSONObject = JSONObject().put("query", query).put("creating", creating)
        .put("kind", kind).put("options", options)
}

/**
 * Keeps an editor's new value: sets [value] and persists the draft (field, value, the revision
 * and operation it was based on, the create flag and the editor's two text inputs), so the editor
 * reopens where it was left.
 */
fun propertyValueEditorChange(
    value: androidx.compose.runtime.MutableState<Any?>,
    state: PropertyState,
    field: PropertyField,
    expectedRevision: Long,
    baseOperationId: String,
    create: Boolean,
    input: androidx.compose.runtime.MutableState<String>,
    extra: androidx.compose.runtime.MutableState<String>,
    next: Any?,
) {
    value.value = next
    state.persist(
        JSONObject()
            .put("field", field.data)
            .put("value", next ?: JSONObject.NULL)
            .put("expectedRevision", expectedRevision)
            .put("baseOperationId", baseOperationId.ifBlank { null })
            .put("create", create)
            .put("input", input.value)
            .put("extra", extra.value),
    )
}

/**
 * The stored value for typed [text] of [field]'s kind: blank clears (null); numbers and
 * percentages must parse as numbers, a currency amount too (stored with the field's currency), a
 * date must be an ISO day (2024-05-31), a person is stored by name. Other kinds keep the text.
 * Throws IllegalArgumentException with a message for the user when the text does not fit.
 */
fun propertyValueFromText(field: PropertyField, text: String): Any? {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return null
    return when (field.kind) {
        "number", "percent" -> trimmed.replace(',', '.').toDoubleOrNull()
            ?: throw IllegalArgumentException(tr("Escribe un número", "Enter a number"))
        "currency" -> JSONObject()
            .put("amount", trimmed.replace(',', '.').toDoubleOrNull()
                ?: throw IllegalArgumentException(tr("Escribe un importe", "Enter an amount")))
            .put("currency", field.config.optString("currency").takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        "date" -> try {
            JSONObject().put("date", LocalDate.parse(trimmed).toString())
        } catch (error: DateTimeParseException) {
            throw IllegalArgumentException(tr("Fecha no válida (AAAA-MM-DD)", "Invalid date (YYYY-MM-DD)"))
        }
        "person" -> JSONObject().put("text", trimmed)
        else -> trimmed
    }
}

/** The text a stored value is typed as again (the reverse of [propertyValueFromText]). */
fun propertyValueText(field: PropertyField, value: Any?): String {
    if (!present(value)) return ""
    return when (field.kind) {
        "currency" -> (value as? JSONObject)?.opt("amount")?.toString() ?: value.toString()
        "date" -> (value as? JSONObject)?.optString("date") ?: value.toString()
        "person" -> (value as? JSONObject)?.optString("text") ?: value.toString()
        "number", "percent" -> (value as? Number)?.let { if (it.toDouble() % 1.0 == 0.0) it.toLong().toString() else it.toString() }
            ?: value.toString()
        else -> value.toString()
    }
}

/** How many properties one entity holds at most; past it the add action is hidden. */
const val propertyRequestMaxFields = 50

/** The fields of the snapshot's rows. */
val PropertySnapshot.fields: List<PropertyField>
    get() = rows.map { it.field }

/** The rows a summary displays: every visible one, in order. */
fun PropertySnapshot.displayAll(): List<PropertyRow> = rows.filter { it.visible }

/** The rows of a summary context: "retained" keeps the pins, any other shows all displayed rows. */
private fun PropertySnapshot.contextRows(context: String): List<PropertyRow> =
    if (context == "retained") pins else displayAll()

/** Label and value label of each row of [context]. */
fun PropertySnapshot.summaryFields(context: String): List<Pair<String, String>> =
    contextRows(context).map { it.field.label to (it.displayValue ?: propertyValueLabel(it.field, it.value)) }

/** The summary text of [context]: the names of its properties. */
fun PropertySnapshot.summaryLine(context: String): String = propertySummary(contextRows(context))

/** Whether an add action is offered: only where [showWhen] allows it and below the cap. */
fun PropertySnapshot.canAdd(showWhen: Boolean): Boolean = showWhen && fields.size < propertyRequestMaxFields

/** The names of [rows]' properties, comma separated. */
fun propertySummary(rows: List<PropertyRow>): String = rows.joinToString(", ") { it.field.label }

/**
 * Places a popup below its anchor, start-aligned, and keeps it inside the window: moved left when
 * it would leave the right edge, above the anchor when there is no room below.
 */
object ClampedPopupPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = (if (layoutDirection == LayoutDirection.Ltr) anchorBounds.left else anchorBounds.right - popupContentSize.width)
            .coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)
        val below = anchorBounds.bottom
        val y = if (below + popupContentSize.height <= windowSize.height) below
        else (anchorBounds.top - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}

/**
 * The full list behind a summary row: every displayed property (tap to edit, delete at its end
 * when editable), the add action when editable and a close action.
 */
@Composable
fun PropertyExpandedCard(
    snapshot: PropertySnapshot,
    editable: Boolean,
    palette: NotesPalette,
    onEdit: (PropertyRow) -> Unit,
    onDelete: (PropertyRow) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        Modifier
            .widthIn(max = 360.dp)
            .heightIn(max = 420.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(palette.raised)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            NText(stringResource(R.string.property_title), 16, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TouchIcon("close", stringResource(R.string.property_done), size = 20, onClick = onDismiss)
        }
        snapshot.displayAll().forEach { row ->
            PropertyRowView(
                label = row.field.label,
                value = row.displayValue ?: propertyValueLabel(row.field, row.value),
                readonly = !editable,
                fieldKey = row.field.key,
                trailing = if (editable) {
                    { TouchIcon("delete", stringResource(R.string.property_less), size = 20, onClick = { onDelete(row) }) }
                } else null,
                onClick = { onEdit(row) },
            )
        }
        if (editable && snapshot.canAdd(showWhen = true)) PropertyAddButton(onAdd)
    }
}

/**
 * The bar of the property editor above the keyboard: back (when [showBack]), the field's name,
 * clear and save. For kinds typed on the keyboard it holds the text input bound to
 * [focusRequester]; each edit that fits the kind goes to [onInput] as the draft's new value, and
 * one that does not shows why under the input. Save queues the draft through [onInput], then
 * reports through [onSave] and closes the editor.
 */
@Composable
fun PropertyEditBar(
    field: PropertyField,
    value: Any?,
    create: Boolean,
    setError: String?,
    onBack: () -> Unit,
    onSave: () -> Unit,
    focusRequester: FocusRequester,
    trimmedValue: String,
    clearEnabled: Boolean,
    onClear: () -> Unit,
    showBack: Boolean,
    onDismiss: () -> Unit,
    softwareKeyboardController: SoftwareKeyboardController?,
    onInput: (PropertyInput) -> Unit = {},
) {
    val p = LocalNotesPalette.current
    val typed = field.kind !in setOf("date", "select", "multi", "boolean", "tags", "relation", "file", "checklist")
    var text by remember(field.key) { mutableStateOf(propertyValueText(field, value)) }
    var invalid by remember(field.key) { mutableStateOf<String?>(null) }
    LaunchedEffect(field.key, typed) {
        if (typed) {
            focusRequester.requestFocus()
            softwareKeyboardController?.show()
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (showBack) TouchIcon("arrow_back", stringResource(R.string.property_back_to_fields), size = 22, onClick = onBack)
            NText(field.label, 16, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(horizontal = 8.dp), maxLines = 1)
            if (clearEnabled && (trimmedValue.isNotEmpty() || text.isNotEmpty())) {
                TouchIcon("backspace", stringResource(R.string.property_hide_empty), size = 22, onClick = {
                    text = ""
                    invalid = null
                    onClear()
                })
            }
            TouchIcon("close", stringResource(R.string.property_close_keep_draft), size = 22, onClick = onDismiss)
        }
        if (typed) {
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    invalid = try {
                        onInput(PropertyInput.Value(propertyValueFromText(field, it)))
                        null
                    } catch (error: IllegalArgumentException) {
                        error.message
                    }
                },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                singleLine = field.kind != "textarea",
                shape = RoundedCornerShape(12.dp),
            )
        } else {
            NText(propertyValueLabel(field, value), 15, p.sec, modifier = Modifier.padding(vertical = 8.dp))
        }
        // The input's own complaint first, else the sync error of the entity's queued write.
        (invalid ?: setError)?.let { NText(it, 13, p.err) }
        PrimaryButton(
            text = stringResource(if (create) R.string.property_create else R.string.property_done),
            onClick = {
                onInput(PropertyInput.Save(onDismiss))
                onSave()
            },
            modifier = Modifier.fillMaxWidth(),
            height = 48,
            enabled = invalid == null,
        )
    }
}
