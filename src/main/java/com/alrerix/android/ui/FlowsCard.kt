/*
 * Builds the editor for a single flow card by handing EntityNoteEditor callbacks that send note
 * saves, renames and field edits through FlowActions, and send page, sheet and tab changes to
 * FlowsState. The current FlowsState.cardTab picks the variant: the activity tab adds a way back
 * to the note, and the properties tab shows the hub.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.tr
import org.json.JSONObject

@Composable
fun FlowCardEditor(model: FlowsModel, s: FlowsState, a: FlowActions, card: FlowRecord, account: () -> Unit) {
    // The card's flow may match on either id or the "_id" text; when none matches, the header
    // falls back to the generic "Flows" label.
    val flow = model.flows.firstOrNull { it.id == card.flowId || it.text("_id") == card.flowId }
    // Each callback is remembered against the objects it captures, so a new card or actions
    // instance yields a new lambda. onUpdateField turns a null value into JSONObject.NULL so the
    // field is sent as an explicit null.
    EntityNoteEditor(
        entity = "lead", id = card.id, name = card.name, initialNote = card.text("note"),
        flowName = flow?.name ?: tr("Flujos", "Flows"),
        onSaveNote = remember(a, card) { { value, version, onDone -> a.saveNote(card, value, version, onDone) } },
        onOpenFlow = remember(s) { { s.page = FlowPage.Flow } },
        onAssist = remember(a, card) { { body, selection, action -> a.noteAssistant(card, body, selection, action) } },
        onNameSubmit = remember(a, card) { { name -> a.update("card", card.id, JSONObject().put("name", name)) } },
        head = { scope -> FlowCardHead(model, s, a, card, flow, scope, account) },
        bottom = { done -> FlowCardProperties(model, s, a, card, flow, done) },
        foot = { FlowCardFoot(model, s, a, card) },
        // From the activity tab, the editor offers a way back to the note tab.
        onOpenNote = if (s.cardTab == CARD_ACTIVITY) remember(s) { { s.cardTab = CARD_NOTE_TAB } } else null,
        onOpenCard = remember(s) { { s.cardSpotlight = false; s.sheet = FlowSheet.Card } },
        showHub = s.cardTab == CARD_PROPERTIES,
        cover = card.text("cover").takeIf { it.isNotBlank() },
        icon = card.text("icon").takeIf { it.isNotBlank() },
        onUpdateField = remember(a, card) { { field, value -> a.update("card", card.id, JSONObject().put(field, value ?: JSONObject.NULL)) } }
    )
}

/**
 * Preview order puts the note first, then tab 0 (follow-up), properties and activity.
 */
private val CARD_PREVIEW_TABS = listOf(CARD_NOTE_TAB, 0, CARD_PROPERTIES, CARD_ACTIVITY)
const val CARD_PROPERTIES = 1
const val CARD_ACTIVITY = 2
const val CARD_NOTE_TAB = 3
/**
 * Each entry holds a card property key, an icon name and a label pair in tr's argument order.
 */
private val CARD_FIELDS = listOf(
    Triple("probability", "percent", "Probabilidad" to "Probability"),
    Triple("expectedRevenue", "payments", "Ingreso" to "Revenue"),
    Triple("revenueKind", "autorenew", "Tipo" to "Type"),
    Triple("billingCadence", "event_repeat", "Cadencia" to "Cadence"),
    Triple("expectedCloseDate", "event", "Cierre" to "Closing"),
    Triple("source", "call_received", "Fuente" to "Source"),
    Triple("tags", "sell", "Etiquetas" to "Tags"),
    Triple("phone", "call", "Teléfono" to "Phone"),
    Triple("email", "mail", "Correo" to "Email"),
    Triple("country", "public", "País" to "Country"),
    Triple("address", "location_on", "Dirección" to "Address"),
    Triple("lostReason", "sell", "Motivo de pérdida" to "Loss reason")
)

/**
 * Any index other than 0, 1 or 2 reads as "Note", so both CARD_NOTE_TAB (3) and out-of-range
 * values get that label.
 */
private fun flowCardTabLabel(index: Int) = when (index) {
    0 -> tr("Seguimiento", "Follow-up")
    CARD_PROPERTIES -> tr("Propiedades", "Properties")
    CARD_ACTIVITY -> tr("Actividad", "Activity")
    else -> tr("Nota", "Note")
}
