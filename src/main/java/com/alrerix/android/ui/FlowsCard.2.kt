/*
 * Renders a flow card's header and its full properties sheet with Compose. The head stacks a sync
 * banner, a cover with icon and name, the editable title and value, chips, a summary properties
 * row and a collapsible follow-up section. The properties sheet shows the same card as a page with
 * rows and an always-open follow-up footer. Both share FlowsState: the head toggles followUpOpen,
 * and the sheet clears propertiesOpen when it leaves composition.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import com.alrerix.android.properties.PropertyEntity

@Composable
private fun FlowCardHead(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    card: FlowRecord,
    flow: FlowRecord?,
    editor: EntityHeadScope,
    account: () -> Unit,
) {
    // The cover is recomputed only when the card's raw data changes, not on every recomposition.
    val cover = remember(card.raw) { flowCardCover(card) }
    Column(Modifier.fillMaxWidth().testTag("card-head")) {
        FlowSyncBanner(model, state, actions, account)
        // A blank icon text becomes null. Both cover callbacks are null when the editor has no
        // openCover; otherwise each lambda is remembered per openCover instance and calls it with
        // true or false.
        IdentityCover(
            cover,
            card.text("icon").ifBlank { null },
            card.name,
            editor.openCover?.let { open -> remember(open) { { open(true) } } },
            editor.openCover?.let { open -> remember(open) { { open(false) } } },
        )
        Column(
            Modifier.padding(start = 24.dp, top = 30.dp, end = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            editor.title(Modifier.fillMaxWidth())
            FlowCardValue(card, flow)
        }
        FlowCardChips(state, actions, card, flow, 24.dp)
        // Timestamps that are not set (0 or less) are left out.
        EntityProperties(
            PropertyEntity("lead", card.id),
            "summary",
            createdAt = timestamp(card, "createdAt").takeIf { it > 0L },
            updatedAt = timestamp(card, "updatedAt").takeIf { it > 0L },
            fieldCount = flowCardFields(flow).size,
            onOpen = editor.openProperties,
        )
        FlowFollowUp(
            model,
            state,
            actions,
            card,
            false,
            Modifier.padding(start = 10.dp, end = 10.dp, bottom = 4.dp),
            state.followUpOpen,
            remember(state) { { state.followUpOpen = !state.followUpOpen } },
        )
    }
}

@Composable
private fun FlowCardProperties(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    card: FlowRecord,
    flow: FlowRecord?,
    done: () -> Unit,
) {
    // Keyed on Unit, the effect runs once; on dispose, whatever closed the sheet, propertiesOpen
    // is reset to false.
    DisposableEffect(Unit) {
        onDispose { state.propertiesOpen = false }
    }
    EntityProperties(
        PropertyEntity("lead", card.id),
        "page",
        card.name,
        flow?.name ?: tr("Flujos", "Flows"),
        createdAt = timestamp(card, "createdAt").takeIf { it > 0L },
        updatedAt = timestamp(card, "updatedAt").takeIf { it > 0L },
        onDone = done,
        rows = flowCardRows(state, card, flow),
        footer = {
            FlowFollowUp(model, state, actions, card, true, Modifier, true, {})
        },
        collapsible = false,
    )
}
