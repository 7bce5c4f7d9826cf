/*
 * Draws the flow screens from one shared FlowsState: a selection header, a card table with a
 * bulk-action bar, a day-grouped event log and a metrics page. Each composable reads records
 * through FlowsModel and changes FlowsState fields such as selected, sheet, dense, compact, period
 * and cause, and those changes drive recomposition. Sheets are never shown here. They are
 * requested by assigning state.sheet. Writes to data go through FlowActions (export, trash,
 * context), and for deletes the undo snapshot is taken first.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.flows.FlowCsv
import com.alrerix.android.flows.FlowMetrics
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.converted
import com.alrerix.android.flows.flowAmount
import com.alrerix.android.flows.goalDraft
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr

import org.json.JSONObject

/**
 * Header bar for multi-selection. The count comes from s.selected, so it can include ids that are
 * not in cards.
 */
@Composable
internal fun FlowSelectionHeader(s: FlowsState, cards: List<FlowRecord>) {
    val p = LocalNotesPalette.current
    Row(
        Modifier.fillMaxWidth().height(64.dp).background(p.raised).padding(4.dp, 8.dp, 8.dp, 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Emptying the set also hides FlowTable's bulk bar, which renders only while selected is
        // non-empty.
        TouchIcon("close", tr("Salir de la selección", "Exit selection"), size = 48, onClick = { s.selected = emptySet() })
        NText(
            "${s.selected.size} ${tr("seleccionadas", "selected")}",
            17, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
        )
        // Replaces the selection rather than adding to it, so any selected id outside cards is
        // dropped. For example, with 3 selected (one not in cards) and 10 cards, the result is
        // exactly those 10 ids.
        TextAction(onClick = { s.selected = cards.map { it.id }.toSet() }) {
            Symbol("select_all", 20, p.primary)
            NText(tr("Todas", "All"), 14, p.primary)
        }
    }
    HorizontalDivider(color = p.edge)
}

/**
 * Every row has a fixed part exactly one viewport wide (tableWidth), followed by 140dp columns for
 * extra fields. One horizontal scroll state moves the header and all rows together, so the extra
 * columns are reached by swiping.
 */
@Composable
internal fun FlowTable(
    model: FlowsModel, state: FlowsState, actions: FlowActions,
    flow: FlowRecord, cards: List<FlowRecord>,
) {
    val p = LocalNotesPalette.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val tableWidth = maxWidth
        // Fields with no "enabled" flag count as enabled. Name, stage, expected revenue and
        // probability are removed because the fixed columns already show them.
        val fields = flow.list("fields").filter {
            it.optBoolean("enabled", true) && it.text("key") !in setOf("name", "stage", "expectedRevenue", "probability")
        }
        // The scroll state is attached once, to the Column that wraps both the header and the
        // LazyColumn, which keeps the headings aligned with the cells.
        val horizontal = rememberScrollState()
        Column {
            Row(
                Modifier.padding(0.dp, 6.dp, 16.dp, 0.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Pill index 1 means dense and 0 means comfortable. Selecting a pill writes back
                // the boolean.
                val dense = state.dense
                PillTabs(
                    labels = listOf(
                        tr("Cómoda", "Comfortable"),
                        tr("Densa", "Dense"),
                    ),
                    selected = if (dense) 1 else 0,
                    height = 48,
                    onSelect = { state.dense = it == 1 },
                )
                // The spacer and the hint share the leftover width 1:2, which pushes the hint
                // toward the end.
                Spacer(Modifier.weight(1f))
                NText(
                    tr("Desliza para más columnas", "Swipe for more columns"),
                    12,
                    p.ter,
                    modifier = Modifier.weight(2f),
                )
            }
            Column(Modifier.weight(1f).horizontalScroll(horizontal)) {
                Row {
                    // The weights 1.6, 1.1, 0.8 and 0.6 split the viewport width left after the
                    // 30dp leading gap and the 8dp spacing. The extra field headers then start
                    // beyond the right edge.
                    Row(
                        Modifier.width(tableWidth).background(p.surface).padding(16.dp, 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Spacer(Modifier.width(30.dp))
                        NText(tr("Nombre", "Name"), 12, p.ter, FontWeight.SemiBold, Modifier.weight(1.6f))
                        NText(tr("Etapa", "Stage"), 12, p.ter, FontWeight.SemiBold, Modifier.weight(1.1f))
                        NText(tr("Valor", "Value"), 12, p.ter, modifier = Modifier.weight(0.8f))
                        NText(tr("Prob.", "Prob."), 12, p.ter, modifier = Modifier.weight(0.6f))
                    }
                    fields.forEach { field ->
                        Box(Modifier.width(140.dp).height(32.dp).background(p.surface).padding(8.dp), Alignment.CenterStart) {
                            // Uses the field's own label, and otherwise flowFieldLabel of its key.
                            NText(field.text("label", flowFieldLabel(field.text("key"))), 12, p.ter, FontWeight.SemiBold)
                        }
                    }
                }
                HorizontalDivider(color = p.edge)
                // The map from stage id to label is rebuilt only when the flow instance changes,
                // not on every recomposition.
                val labels = remember(flow) { flow.list("stages").associate { it.text("id") to it.stageLabel } }
                // The 96dp bottom padding lets the last row scroll clear of the bulk bar, which is
                // 64dp tall and sits 20dp above the bottom.
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 96.dp)) {
                    flowTableItems(cards, p, tableWidth, state, actions, fields, labels, flow)
                }
            }
        }
        // The bar overlays the bottom of the table inside the BoxWithConstraints, on top of the
        // scrolling content.
        if (state.selected.isNotEmpty()) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(12.dp, 20.dp)
                    .fillMaxWidth().height(64.dp).background(BrandInk.snack, RoundedCornerShape(20.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each Triple is icon, label and click handler. Every entry gets equal weight
                // across the bar.
                listOf(
                    Triple("swap_horiz", tr("Etapa", "Stage")) { state.sheet = FlowSheet.SelectStage },
                    Triple("drive_file_move", tr("Mover", "Move")) { state.sheet = FlowSheet.Move },
                    Triple("download", tr("Exportar", "Export")) { actions.export(flow.name, FlowCsv.export(cards.filter { it.id in state.selected })) },
                    Triple("delete", tr("Eliminar", "Delete")) {
                        // The removed records are captured before the selection is cleared, so
                        // markUndo and trash still see the ids. Clearing last also hides the bar.
                        val removed = model.of("card").filter { it.id in state.selected }
                        state.markUndo(removed, true)
                        actions.trash("card", state.selected.toList(), false)
                        state.selected = emptySet()
                    },
                    Triple("more_horiz", tr("Más", "More")) { state.sheet = FlowSheet.Selection },
                ).forEach { (symbol, label, action) ->
                    Column(
                        Modifier.weight(1f).fillMaxHeight().clickable(onClick = action),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Symbol(symbol, 21, BrandInk.snackInk)
                        NText(label, 11, BrandInk.snackInk)
                    }
                }
            }
        }
    }
}

/**
 * Lists the "event" records of this flow's cards, newest first and grouped by local calendar day.
 * Tapping a row opens the related card.
 */
@Composable
internal fun FlowRecords(
    model: FlowsModel, state: FlowsState, actions: FlowActions, flow: FlowRecord,
) {
    // Both id and _id go into the set, so an event whose leadId holds either identifier is
    // matched.
    val ids = model.flowCards(flow).flatMap { listOf(it.id, it.text("_id")) }.toSet()
    val events = model.of("event").filter {
        // A blank cause means no type filter. Otherwise eventType must equal it exactly.
        it.text("leadId") in ids && (state.cause.isBlank() || it.text("eventType") == state.cause)
    }.sortedByDescending { it.timestamp("createdAt") }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(
            Modifier.padding(0.dp, 4.dp, 16.dp, 0.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val compact = state.compact
            PillTabs(
                labels = listOf(
                    tr("Cronología", "Timeline"),
                    tr("Compacto", "Compact"),
                ),
                selected = if (compact) 1 else 0,
                height = 48,
                onSelect = { state.compact = it == 1 },
            )
            Spacer(Modifier.weight(1f))
            LibraryChip(
                label = tr("Causa", "Cause"),
                active = state.cause.isNotBlank(),
                icon = "tune",
                height = 48,
                onClick = { state.sheet = FlowSheet.Cause },
            )
        }
        // The lookup is built from all cards, not just this flow's, under both identifiers. When
        // keys collide, later cards win in toMap.
        val names = model.of("card").flatMap { listOf(it.id to it.name, it.text("_id") to it.name) }.toMap()
        // groupBy keeps first-seen order, and the list is already sorted newest first. So days
        // appear newest first, and events within a day stay newest first.
        events.groupBy {
            java.time.Instant.ofEpochMilli(it.timestamp("createdAt")).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
        }.forEach { (day, items) ->
            SegmentedGroupHeader(flowDayLabel(day.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli().toString(), model.now), size = 14)
            items.forEach { event ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // The order is: open the card, switch to card tab 2, then pass it to
                        // actions.context. Nothing happens if no card matches leadId.
                        model.of("card").firstOrNull { it.id == event.text("leadId") || it.text("_id") == event.text("leadId") }?.let {
                            state.openCard(it); state.cardTab = 2; actions.context(it)
                        }
                    }.padding(20.dp, if (state.compact) 6.dp else 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
                ) {
                    FlowEventIcon(event.text("eventType"))
                    val name = names[event.text("leadId")].orEmpty()
                    // When the card is found, its text comes from model.eventText. Otherwise the
                    // event's own name is used.
                    val arrow = model.of("card").firstOrNull { it.id == event.text("leadId") || it.text("_id") == event.text("leadId") }?.let { model.eventText(event, it) } ?: event.name
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The card name is prefixed only when it is not already in the text. For
                        // example, name "Acme" with text "Acme moved" stays "Acme moved", while
                        // text "Moved" becomes "Acme · Moved".
                        NText(
                            if (name.isNotBlank() && !arrow.contains(name)) "$name · $arrow" else arrow,
                            14,
                        )
                        // Compact mode drops the second line, which pairs the event type label
                        // with a local time such as "9:05".
                        if (!state.compact) {
                            NText(
                                "${flowEventLabel(event.text("eventType"))} · ${java.time.Instant.ofEpochMilli(event.timestamp("createdAt")).atZone(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("H:mm"))}",
                                12, LocalNotesPalette.current.ter,
                            )
                        }
                    }
                }
            }
        }
        // The empty message is drawn below the filter row, because no day groups exist when events
        // is empty.
        if (events.isEmpty()) {
            FlowEmpty(tr("Todavía no hay registros para este filtro", "No records for this filter yet"))
        }
    }
}

/**
 * Period metrics: state.period picks a start date via FlowMetrics.start, and only cards since then
 * feed the KPIs, the funnel, the source list and the goal.
 */
@Composable
internal fun FlowMetrics(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    flow: FlowRecord,
) {
    val p = LocalNotesPalette.current
    val period = state.period
    // "Today" comes from model.now in the system zone, not from the device clock.
    val today = java.time.Instant.ofEpochMilli(model.now)
        .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    val since = FlowMetrics.start(period, today)
    val cards = FlowMetrics.cards(model, flow, since)
    val stages = flow.list("stages")
    // A won stage is one whose kind is "won". The source rows use these ids to count won cards.
    val wonStages = stages.filter { it.text("kind") == "won" }.map { it.text("id") }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Box(Modifier.padding(top = 8.dp)) {
            // The tab index is stored as-is: 0 week, 1 month, 2 quarter, 3 year.
            PillTabs(
                listOf(
                    tr("Semana", "Week"),
                    tr("Mes", "Month"),
                    tr("Trimestre", "Quarter"),
                    tr("Año", "Year"),
                ),
                state.period,
                height = 48,
                minWidth = 40,
                fontSize = 14,
            ) { state.period = it }
        }
        // presetId is read here only for the compliance note further down.
        val rates = flow.text("presetId")
        val values = FlowMetrics.values(model, flow, cards)
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each (value, label) pair from FlowMetrics.values becomes one card of equal width.
            values.forEach { (value, label) ->
                LibraryCard(Modifier.weight(1f)) {
                    NText(value, 20, fontWeight = FontWeight.SemiBold, tabular = true)
                    NText(label, 12, p.ter)
                }
            }
        }

        LibraryCard(Modifier.padding(16.dp, 12.dp).fillMaxWidth()) {
            NText(tr("Embudo", "Funnel"), 15, fontWeight = FontWeight.SemiBold)
            stages.forEachIndexed { index, stage ->
                val count = cards.count { it.stage == stage.text("id") }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    NText(stageLabel(stage), 12, p.sec, modifier = Modifier.width(84.dp))
                    Box(Modifier.weight(1f).height(22.dp)) {
                        val ratio = if (cards.isEmpty()) 0f else count.toFloat() / cards.size
                        Box(
                            Modifier.fillMaxWidth(ratio).height(22.dp)
                                .background(
                                    p.primary.copy(alpha = listOf(1f, .8f, .6f, .45f, .35f).getOrElse(index) { .3f }),
                                    RoundedCornerShape(6.dp),
                                ),
                        )
                    }
                    NText("$count", 12, p.ter, tabular = true)
                }
            }
        }

        LibraryCard(Modifier.padding(horizontal = 16.dp).fillMaxWidth()) {
            NText(tr("Por fuente", "By source"), 15, fontWeight = FontWeight.SemiBold)
            // Cards with a blank source form one group, labelled "No source", and that row cannot
            // be tapped. Tapping any other row sets sourceFilter and switches to tab 0.
            cards.groupBy { it.source }.forEach { (source, group) ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = source.isNotBlank()) {
                        state.sourceFilter = source
                        state.tab = 0
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NText(source.ifBlank { tr("Sin fuente", "No source") }, 13, modifier = Modifier.weight(1f))
                    NText(
                        "${group.size} · ${group.count { it.stage in wonStages }} ${tr("ganadas", "won")}",
                        12, p.ter, tabular = true,
                    )
                }
            }
        }

        // goalConfig may be absent, and then every goal value below falls back to its default.
        val goal = flow.data.optJSONObject("goalConfig")
        Row(
            Modifier.padding(16.dp).fillMaxWidth().heightIn(min = 48.dp)
                .clip(Radius.card).dashedBorder(p.edge2, 16f)
                .clickable { state.draft = goalDraft(flow.data.optJSONObject("goalConfig")); state.sheet = FlowSheet.Goal }
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("flag", 20, p.primary)
            // The target is read from targetAmount, then target, then 0. The measure defaults to
            // "count" when it is missing.
            val target = goal?.optDouble("targetAmount", goal.optDouble("target", 0.0)) ?: 0.0
            val actual = FlowMetrics.goalActual(model, flow, cards, goal?.text("measure", "count") ?: "count")
            val amountGoal = goal?.text("measure") == "amount"
            // Any period value other than the four listed gives an empty string, and the suffix is
            // then left out.
            val period = when (goal?.text("period")) {
                "week" -> tr("esta semana", "this week")
                "month" -> tr("este mes", "this month")
                "quarter" -> tr("este trimestre", "this quarter")
                "year" -> tr("este año", "this year")
                else -> ""
            }
            // A target of 0 or less shows "No goal yet", which also keeps the percentage from
            // dividing by zero. Otherwise the percent is truncated: actual 7 against target 20
            // shows 35 %.
            NText(
                if (target <= 0) {
                    tr("Sin meta todavía", "No goal yet")
                } else {
                    "${tr("Meta", "Goal")}: ${if (amountGoal) "${flowAmount(flow, target)} ${tr("ganados", "won")}" else flowNumber(target)}${if (period.isBlank()) "" else " $period"} · ${(actual / target * 100).toInt()} %"
                },
                14,
                modifier = Modifier.weight(1f),
                tabular = true,
            )
            NText(tr("Editar", "Edit"), 13, p.primary)
        }
        // Exactly one note is shown, checked in this order: the "ciclo" preset, then any card
        // whose amount cannot be converted (converted returns null), then stale rate tables, and
        // otherwise the normal conversion note.
        val compliance = if (rates == "ciclo") {
            tr("Todavía no hay historial para calcular el cumplimiento.", "No history yet to calculate compliance.")
        } else if (cards.any { model.converted(it.amount, it.currency, flow) == null }) {
            tr("Faltan tipos de cambio. Los importes sin conversión quedan fuera del total.", "Exchange rates are missing. Unconverted amounts are excluded from totals.")
        } else {
            // The flow currency defaults to MXN when blank. Preference keys of the form
            // "rates:<currency>:" are treated as rate tables for it.
            val target = flow.text("currency").ifBlank { "MXN" }
            // Each matching preference value is parsed as a JSON object. The note switches if any
            // of them has stale set to true.
            if (model.preferences.filterKeys { it.startsWith("rates:$target:") }.values.any { JSONObject(it).optBoolean("stale") }) {
                tr("No se pudo actualizar el tipo de cambio. Se conserva la última tabla disponible.", "Exchange rates could not be refreshed. The last available table is retained.")
            } else {
                tr("Importes convertidos a la moneda del flujo con la última tabla diaria disponible.", "Amounts converted to the flow currency using the latest daily rates available.")
            }
        }
        NText(compliance, 12, p.ter, modifier = Modifier.padding(horizontal = 20.dp))
    }
}
