/*
 * Renders property rows as one Compose group. Each PropertyRow becomes a composable lambda that
 * works out its display value, icon, kind and status and then draws a PropertyRowView.
 * Caller-supplied domain rows are placed ahead of these lambdas in a SegmentedGroup under the
 * heading. A semantics helper builds a row's spoken description, and a padded add button shows a
 * plus icon.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.properties.PROPERTY_KINDS
import com.alrerix.android.properties.PropertyRow
import com.alrerix.android.properties.propertyIcon
import com.alrerix.android.properties.propertyValueLabel

// Accessibility description for a property row: "label[, detail]: value[, kind][, error]".
private fun SemanticsPropertyReceiver.propertyRowViewSemantics(
    label: String,
    detail: String?,
    value: String,
    readOnly: Boolean,
    kind: String,
    error: String?,
    isSelected: Boolean,
) {
    val prefix = label + (detail?.let { ", $it" } ?: "")
    // The kind is appended only for read-only rows. For example, label "Size", no detail, value
    // "4", read-only and kind "Number" give "Size: 4, Number".
    val readOnlyPart = if (readOnly) ", $kind" else ""
    contentDescription = "$prefix: $value$readOnlyPart" + (error?.let { ", $it" } ?: "")
    if (isSelected) selected = true
}

@Composable
fun PropertyRows(
    rows: List<PropertyRow>,
    onEdit: (PropertyRow) -> Unit,
    domainRows: List<@Composable () -> Unit> = emptyList(),
    heading: String = stringResource(R.string.property_title),
    readOnly: Boolean = false,
) {
    // These strings are resolved once here, and every row lambda reuses them.
    val unknownKind = stringResource(R.string.property_unknown_kind)
    val pendingLabel = stringResource(R.string.property_pending_sync)
    val items = rows.map { row ->
        @Composable {
            val field = row.field
            val label = field.label
            // A row with an issue shows the raw stored value from row.data instead of a formatted
            // one, and a missing "raw" entry yields an empty string.
            val value = if (row.issue != null) {
                row.data.opt("raw")?.toString().orEmpty()
            } else {
                row.displayValue ?: propertyValueLabel(field, row.value)
            }
            val icon = propertyIcon(field)
            val key = field.key
            // Kinds absent from PROPERTY_KINDS fall back to the unknown-kind label.
            val kind = PROPERTY_KINDS[field.kind] ?: unknownKind
            // Status precedence is error, then issue, then the pending label. A row with none of
            // these shows no status.
            val status = row.error ?: row.issue ?: if (row.pending) pendingLabel else null
            PropertyRowView(
                label = label,
                value = value,
                icon = icon,
                readOnly = readOnly,
                error = status,
                kind = kind,
                key = key,
                onEdit = remember(onEdit, row) { { onEdit(row) } },
            )
        }
    }
    // Domain rows always come before the property rows within the group.
    SegmentedGroup(
        title = heading,
        items = domainRows + items,
    )
}

@Composable
fun PropertyAddButton(onAdd: () -> Unit) {
    // The minimum height of 48dp keeps the touch target at least that tall.
    TextAction(
        onClick = onAdd,
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .heightIn(min = 48.dp),
    ) {
        PlusIcon()
    }
}
