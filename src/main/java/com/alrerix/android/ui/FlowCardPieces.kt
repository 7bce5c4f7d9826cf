/*
 * Small shared pieces of the flows screens: the horizontal chip row under a card's title, the
 * outlined inline action of a property row, the removable chip of a draft card's property, the
 * stage chip colours, a dashed outline for empty slots, the default card fields of a flow without its own, opening a card's action
 * sheet, the keys that make up a flow's configuration, and the values a saved view's condition can
 * be set to, and the place key of a flows page for shared transitions.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.presetFields
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONObject

/** A single row of chips that scrolls sideways, inset by [padding] at both ends. */
@Composable
fun FlowChips(padding: Dp = 16.dp, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = padding, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A small outlined action beside a property's value, as "Cadence" beside the revenue kind. */
@Composable
fun OutlineAction(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    NText(
        label,
        12,
        p.primary,
        FontWeight.Medium,
        modifier.heightIn(min = 32.dp).clip(Radius.pill).border(1.dp, p.edge, Radius.pill)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        maxLines = 1,
    )
}

/**
 * A property of a draft card shown as a chip: its [iconKey] and value [label]. A tap edits it, the
 * close mark calls [onRemove], and an [active] chip (the one being edited) wears the accent.
 */
@Composable
fun PropertyChip(
    label: String,
    iconKey: String,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    active: Boolean = false,
) {
    val p = LocalNotesPalette.current
    Row(
        Modifier.heightIn(min = 32.dp).clip(Radius.pill)
            .background(if (active) p.selection else p.alt, Radius.pill)
            .border(1.dp, if (active) p.primary else p.edge, Radius.pill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 10.dp, end = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(iconKey, 16, if (active) p.primary else p.sec)
        NText(label, 13, p.text, maxLines = 1)
        TouchIcon("close", tr("Quitar", "Remove"), size = 16, onClick = onRemove)
    }
}

/** The colours and edge of a stage chip. */
class FlowChipLook(val colors: SelectableChipColors, val border: BorderStroke?)

/** A stage chip wears its stage [color] when [active] and the quiet surface otherwise. */
@Composable
fun flowChipColors(color: Color, active: Boolean): FlowChipLook {
    val p = LocalNotesPalette.current
    return FlowChipLook(
        FilterChipDefaults.filterChipColors(
            containerColor = p.raised,
            labelColor = p.sec,
            selectedContainerColor = color.copy(alpha = 0.16f),
            selectedLabelColor = color,
        ),
        BorderStroke(1.dp, if (active) color else p.edge),
    )
}

/** A 1 dp dashed outline in [color] with corners of [radius] dp, drawn behind the content. */
fun Modifier.dashedBorder(color: Color, radius: Float): Modifier = drawBehind {
    val width = 1.dp.toPx()
    drawRoundRect(
        color = color,
        topLeft = androidx.compose.ui.geometry.Offset(width / 2, width / 2),
        size = androidx.compose.ui.geometry.Size(size.width - width, size.height - width),
        cornerRadius = CornerRadius(radius.dp.toPx()),
        style = Stroke(width = width, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
    )
}

/** The card fields of a flow that has no field list of its own: the built-in sales fields. */
fun defaultFlowFields(): List<JSONObject> = presetFields("ventas")

/**
 * Opens [card]'s action sheet. With the card's [bounds] on screen, the sheet draws the card again
 * there above its scrim.
 */
internal fun openCardActions(state: FlowsState, card: FlowRecord, bounds: Rect? = null) {
    state.cardId = card.id
    state.cardSpot = bounds
    state.cardSpotlight = bounds != null
    state.sheet = FlowSheet.Card
}

/** The keys of a flow row that are its configuration rather than its place or state. */
val flowConfigKeys = listOf(
    "name", "flowType", "presetId", "stages", "fields", "automations", "goalConfig", "currency",
    "currencySymbolPosition", "defaultView", "timezone",
)

/** The configuration part of a flow [patch]: only its [flowConfigKeys], copied. */
fun flowConfigPatch(patch: JSONObject): JSONObject {
    val config = JSONObject()
    flowConfigKeys.forEach { key -> if (patch.has(key)) config.put(key, patch.get(key)) }
    return JSONObject(config.toString())
}

/**
 * The values a saved view's condition on this field can take, as value and label; empty when the
 * value is typed freely.
 */
fun String.viewChoices(flow: FlowRecord?): List<Pair<String, String>> = when (this) {
    "stage" -> flow?.list("stages").orEmpty().map { it.text("id") to it.stageLabel }
    "origin", "source" -> flowOrigins.map { it to flowOriginLabel(it) }
    "relation" -> listOf(
        "any" to tr("Con relaciones", "Has relations"),
        "none" to tr("Sin relaciones", "No relations"),
        "task" to tr("Con tareas", "With tasks"),
        "note" to tr("Con notas", "With notes"),
    )
    "derived:urgency" -> listOf(
        "overdue" to tr("Vencidos", "Overdue"),
        "today" to tr("Para hoy", "Due today"),
        "future" to tr("Más adelante", "Later"),
        "none" to tr("Sin siguiente paso", "No next step"),
    )
    "activity" -> listOf(
        "any" to tr("Con actividades", "With activities"),
        "none" to tr("Sin actividades", "No activities"),
        "planned" to tr("Planeadas", "Planned"),
        "overdue" to tr("Vencidas", "Overdue"),
        "today" to tr("Para hoy", "Due today"),
        "done" to tr("Terminadas", "Completed"),
    )
    else -> flow?.list("fields").orEmpty().firstOrNull { it.text("key") == this }
        ?.optJSONArray("options")?.let { options -> List(options.length()) { options.getString(it) to options.getString(it) } }
        .orEmpty()
}

/**
 * The place key of a flows [page] showing [id], with its nesting level: the home is 0, a flow 1,
 * and a card or a flow's view, settings or rule page 2.
 */
internal fun flowPlace(page: FlowPage, id: String?): Pair<String, Int> = when (page) {
    FlowPage.Home -> "flows" to 0
    FlowPage.Flow -> "flow:$id" to 1
    FlowPage.Card -> "card:$id" to 2
    else -> "flow-${page.name.lowercase()}:$id" to 2
}
