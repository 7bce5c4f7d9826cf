/*
 * Renders a preview panel for one flow card. It shows a header with the card's icon, name and
 * value, then an Open button, a tab strip and the selected tab's content. All selection and sheet
 * state lives in the shared FlowsState. Its cardTab field holds a tab id rather than a position,
 * so the preview converts between positions in CARD_PREVIEW_TABS and ids.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.tr

// Tab ids shown in the card preview, in display order.
private val CARD_PREVIEW_TABS = listOf(3, 0, 1, 2)

@Composable
fun FlowCardPreview(model: FlowsModel, s: FlowsState, a: FlowActions, card: FlowRecord) {
    val p = LocalNotesPalette.current
    // The flow this card belongs to, matched by id or by its "_id" field.
    val resolved = model.flows.firstOrNull { it.id == card.flowId || it.text("_id") == card.flowId }
    Column(Modifier.fillMaxSize().background(p.raised)) {
        Row(Modifier.padding(18.dp, 16.dp, 18.dp, 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank icon text is passed as null.
            NoteProfile(card.text("icon").takeIf { it.isNotBlank() }, card.name, 22, Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(p.tint2))
            Column(Modifier.weight(1f)) {
                NText(card.name, 20, weight = FontWeight.SemiBold)
                FlowCardValue(card, resolved)
            }
            // Clears cardSpotlight before switching the sheet to the card sheet.
            TouchIcon("more_horiz", tr("Acciones de la tarjeta", "Card actions"), size = 18, touchSize = 48) { s.cardSpotlight = false; s.sheet = FlowSheet.Card }
        }
        PrimaryButton(tr("Abrir", "Open"), "open_in_new", { s.openCard(card) }, Modifier.padding(18.dp, 0.dp, 18.dp, 12.dp).testTag("card-preview-open"), 48, true, true)
        val tabs = CARD_PREVIEW_TABS.map { flowCardTabLabel(it) }
        // Converts the stored id to a position; for example, cardTab 1 gives index 2. An id not in
        // the list gives -1, which is clamped to 0, so tab id 3 is highlighted.
        val idx = CARD_PREVIEW_TABS.indexOf(s.cardTab).coerceAtLeast(0)
        // Maps the tapped position back to an id; for example, position 0 stores 3.
        PillTabs(tabs, idx) { s.cardTab = CARD_PREVIEW_TABS[it] }
        // Passes this Column scope and the resolved flow, which is null when no flow matches.
        FlowCardTab(this, model, s, a, card, resolved)
    }
}
