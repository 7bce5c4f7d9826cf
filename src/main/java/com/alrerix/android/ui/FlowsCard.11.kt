/*
 * Draws the lower part of a flow card: editors for custom fields defined in the flow's schema,
 * then a group of information rows. Schema definitions come from syncInfo and are matched by key
 * to the values stored on the record. Each information row is a composable lambda, and the list is
 * passed to SegmentedGroup under the information heading.
 */
package com.alrerix.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import com.alrerix.android.properties.propertyEdited

/**
 * When syncInfo is null, no custom fields are drawn, but the information group still renders.
 */
@Composable
private fun FlowCardFieldsAfter(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    record: FlowRecord,
    syncInfo: FlowRecord?,
    isEdited: Boolean = false,
) {
    // Enabled custom fields ("cf_" keys) defined by the flow
    val schemaFields = syncInfo?.list("fields").orEmpty().filter { text(it, "key").startsWith("cf_") && it.optBoolean("enabled", true) }
    schemaFields.forEach { definition ->
        val field = record.list("customFields").firstOrNull { text(it, "key") == text(definition, "key") }
        val value = field?.let { text(it, "value") }.orEmpty()
        // Only "file" and "checklist" types get an editor; any other type is skipped without
        // output.
        when (text(definition, "type")) {
            "file" -> FlowFileField(record, definition, value, state, actions)
            "checklist" -> FlowChecklist(record, definition, value, state, actions)
        }
    }
    // Rows are kept as lambdas so that stringResource and other composable calls run inside the
    // group's composition.
    val infoRows = buildList<@Composable () -> Unit> {
        if (isEdited) {
            // A timestamp of zero or less becomes null, so propertyEdited gets no time instead of
            // epoch zero.
            add { PropertyRowView(stringResource(R.string.property_edited), propertyEdited(timestamp(record, "updatedAt").takeIf { it > 0L }), fixed = true) }
        }
        // Records without an origin are labelled as manual.
        add { PropertyRowView(stringResource(R.string.property_origin), flowOriginLabel(record.text("origin", "manual")), "input", true) }
        add {
            val ownerLabel = stringResource(R.string.property_permissions_owner)
            // A blank owner falls back to the localized owner label.
            PropertyRowView(stringResource(R.string.property_permissions), model.owner.ifBlank { ownerLabel }, "shield_person", true)
        }
        add {
            PropertyRowView(
                label = tr("Enlace de sistema", "System link"),
                value = tr("Copiar enlace de la tarjeta", "Copy card link"),
                icon = "link",
                trailing = {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = tr("Copiar", "Copy"))
                },
                onClick = { actions.copy(flowCardLink(record)) },
            )
        }
    }
    // Rows keep insertion order: edited (only when isEdited), origin, permissions, system link.
    SegmentedGroup(stringResource(R.string.property_information), infoRows)
}
