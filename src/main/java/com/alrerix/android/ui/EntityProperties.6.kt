/*
 * Compose helpers for an entity's property panel. onFieldPicked writes the picked field and create
 * flag into caller-owned MutableStates. It then either restores a stored draft or sends a fresh
 * draft to state.persist. PropertyNotice turns state.message and the snapshot rows' pending and
 * error flags into one status line with a retry action. PropertySummary shows the created and
 * edited days and passes the combined count to propertySummaryBoxContent.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.PropertyRow
import com.alrerix.android.properties.PropertySnapshot
import com.alrerix.android.properties.propertyCreatedDay
import com.alrerix.android.properties.propertyEditedDay
import kotlin.Pair
import org.json.JSONObject

// Selects the field and restores its stored draft, or persists a new draft built from the field's current row.
private fun onFieldPicked(state: PropertyState, selectedField: MutableState<PropertyField?>, createFlag: MutableState<Boolean>, field: PropertyField, z: Boolean) {
    updateSelectedField(selectedField, field)
    val draft = state.drafts[field.key]
    // A stored draft decides the flag through its "create" key, which optBoolean reads as false
    // when absent; only with no draft is z used.
    updateCreateFlag(createFlag, draft?.optBoolean("create") ?: z)
    // With no matching row, the new draft gets value JSONObject.NULL, expectedRevision 0L and a
    // null baseOperationId.
    val row = state.snapshot.rows.firstOrNull { it.field.key == field.key }
    if (state.drafts[field.key] != null) {
        // This reads the same map entry as draft, so draft is non-null on this branch.
        state.setDraft(state.drafts[field.key]!!)
    } else
        state.persist.invoke(JSONObject().put("field", field.data).put("value", row?.value ?: JSONObject.NULL).put("expectedRevision", row?.revision ?: 0L).put("baseOperationId", row?.operationId).put("create", z))
}

@Composable
private fun PropertyNotice(state: PropertyState) {
    val rows = state.snapshot.rows
    val any = rows.any { it.pending }
    val any2 = rows.any { it.error != null }
    val stringResource = stringResource(com.alrerix.android.R.string.property_review_pending)
    val stringResource2 = stringResource(com.alrerix.android.R.string.property_saved_pending)
    val message = state.message
    // A non-blank message wins, then the review text if any row has an error, then the saved text
    // if any row is pending, else an empty string that hides the notice. For example, with no
    // message and one pending row without errors, the saved text shows in the ter colour.
    val orEmpty = message.takeIf { !it.isNullOrBlank() } ?: if (any2) stringResource else if (any) stringResource2 else ""
    if (orEmpty.isNotBlank()) {
        Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            NText(orEmpty, 13, if (any2 || !message.isNullOrBlank()) LocalNotesPalette.current.err else LocalNotesPalette.current.ter)
            if (any2 || !message.isNullOrBlank()) {
                // remember(state) keeps one lambda until state changes; it calls retry and then
                // refresh, in that order.
                TextAction(remember(state) {
                    {
                        state.retry.invoke()
                        state.refresh.invoke()
                    }
                }) {
                    NText(stringResource(com.alrerix.android.R.string.property_retry), 13, LocalNotesPalette.current.err)
                }
            }
        }
    }
}

@Composable
fun PropertySummary(snapshot: PropertySnapshot, readOnly: Boolean = false, onOpen: () -> Unit, onAdd: () -> Unit, onEdit: (PropertyRow) -> Unit, own: List<Pair<String, String>> = emptyList(), ownCount: Int = 0) {
    val palette = LocalNotesPalette.current
    // With snapshot.count 3 and ownCount 2, the plural uses quantity 5 and shows 5.
    val i8 = snapshot.count + ownCount
    val pluralStringResource = pluralStringResource(com.alrerix.android.R.plurals.property_see_count, i8, i8)
    Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NText(stringResource(com.alrerix.android.R.string.property_dates, propertyCreatedDay(snapshot.createdAt), propertyEditedDay(snapshot.updatedAt)), 13, palette.ter, modifier = Modifier.testTag("property-dates"))
        // The BoxWithConstraints scope is handed on as the last argument.
        BoxWithConstraints(content = { propertySummaryBoxContent(pluralStringResource, own, snapshot, i8, onOpen, readOnly, onAdd, palette, onEdit, this) })
    }
}
