/*
 * Renders the body of a flow card inside a parent column, choosing its content from state.cardTab.
 * Tab 0 shows the follow-up view, tab 1 the card's editable properties with extra rows and
 * trailing fields, tab 2 the activity list with a floating log button, and any other value a
 * clickable preview of the card's note. All state is shared through FlowsState. The same tab index
 * decides both the content and the bottom padding, and the log button writes editValue and sheet
 * there to open the record sheet.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import com.alrerix.android.properties.PropertyEntity

// Body of the flow card: draws the content of the selected card tab.
@Composable
private fun ColumnScope.FlowCardTab(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    card: FlowRecord,
    flow: FlowRecord,
) {
    // weight(1f) lets the box take the vertical space left in the parent column. The box lets the
    // floating button sit on top of the scrolling content instead of below it.
    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                // Room for the floating log button on tab 2.
                .padding(bottom = if (state.cardTab == 2) 88.dp else 0.dp),
        ) {
            // Any tab index other than 0, 1 or 2, including a negative one, falls through to the
            // note preview branch.
            when (state.cardTab) {
                0 -> FlowFollowUp(model, state, actions, card, true)
                1 -> {
                    // Editable card properties, followed by the fields shown after them.
                    EntityProperties(
                        entity = PropertyEntity("lead", card.id),
                        createdAt = card.timestamp("createdAt")?.takeIf { it > 0 },
                        updatedAt = card.timestamp("updatedAt")?.takeIf { it > 0 },
                        extraRows = flowCardRows(state, card, flow),
                    )
                    // This runs after EntityProperties in the same scrolling column, so these
                    // fields appear below the property rows.
                    FlowCardFieldsAfter(model, state, actions, card, flow)
                }
                2 -> FlowCardActivity(model, state, actions, card)
                else -> {
                    // The preview comes from the card's "note" text. entityBodyPreview is applied
                    // before the blank check below.
                    val body = entityBodyPreview(card.text("note"))
                    Column(
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .fillMaxWidth()
                            .clip(Radius.card)
                            .border(1.dp, LocalNotesPalette.current.edge, Radius.card)
                            .clickable { state.openCard(card) }
                            .semantics {
                                contentDescription = tr("Abrir la nota de la tarjeta", "Open the card note")
                            }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    ) {
                        // A blank preview is skipped, so a card without a note shows only the
                        // prompt line below.
                        if (body.isNotBlank()) {
                            NText(body, size = 14, color = LocalNotesPalette.current.sec, lineHeight = 22.5f)
                        }
                        // The prompt line is always drawn, after the preview when there is one.
                        NText(
                            tr("Escribe o pídele algo a tu IA…", "Write or ask your AI…"),
                            size = 14,
                            color = LocalNotesPalette.current.ter,
                            lineHeight = 22.5f,
                        )
                    }
                }
            }
        }

        // The button is drawn only on tab 2, which matches the 88dp bottom padding given to the
        // column on that tab.
        if (state.cardTab == 2) {
            // Floating primary action in the lower corner that opens the record sheet.
            PrimaryButton(
                tr("Registro", "Log"),
                "add",
                {
                    // editValue is shared state, so clearing it here keeps the record sheet from
                    // opening with text left from an earlier edit.
                    state.editValue = ""
                    state.sheet = FlowSheet.Record
                },
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                52,
            )
        }
    }
}
