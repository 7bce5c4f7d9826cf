/*
 * Builds the editor for a single flow card by handing EntityNoteEditor callbacks that send note
 * saves, renames and field edits through FlowActions, and send page, sheet and tab changes to
 * FlowsState. The current FlowsState.cardTab picks the variant: the activity tab adds a way back
 * to the note, and the properties tab shows the hub.
 */
package com.alrerix.android.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.text.format.DateFormat
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.alrerix.android.R
import com.alrerix.android.flows.FlowAmount
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.activityRef
import com.alrerix.android.flows.array
import com.alrerix.android.flows.getActivityRef
import com.alrerix.android.flows.isLeadTask
import com.alrerix.android.flows.merge
import com.alrerix.android.flows.objects
import com.alrerix.android.flows.otherCardId
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp
import com.alrerix.android.flows.tr
import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.properties.propertyEdited
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Composable
fun FlowCardEditor(model: FlowsModel, s: FlowsState, a: FlowActions, card: FlowRecord, account: () -> Unit) {
    // The card's flow may match on either id or the "_id" text; when none matches, the header
    // falls back to the generic "Flows" label.
    val flow = model.flows.firstOrNull { it.id == card.flowId || it.text("_id") == card.flowId }
    // Each callback is remembered against the objects it captures, so a new card or actions
    // instance yields a new lambda. onCover turns a null value into JSONObject.NULL so the
    // field is sent as an explicit null.
    EntityNoteEditor(
        kind = "lead", entityId = card.id, title = card.name, body = card.text("note"),
        context = flow?.name ?: tr("Flujos", "Flows"),
        onPersist = remember(a, card) { { value, version, onDone -> a.saveNote(card, value, version, onDone) } },
        onClose = remember(s) { { s.page = FlowPage.Flow } },
        onAssistant = remember(a, card) { { body, selection, action -> a.noteAssistant(card, body, selection, action) } },
        onRename = remember(a, card) { { name -> a.update("card", card.id, JSONObject().put("name", name)) } },
        head = { scope -> FlowCardHead(model, s, a, card, flow, scope, account) },
        properties = { done -> FlowCardProperties(model, s, a, card, flow, done) },
        foot = { FlowCardFoot(model, s, a, card) },
        onMore = remember(s) { { s.cardSpotlight = false; s.sheet = FlowSheet.Card } },
        openOnProperties = s.cardTab == CARD_PROPERTIES,
        cover = card.text("cover").takeIf { it.isNotBlank() },
        icon = card.text("icon").takeIf { it.isNotBlank() },
        onCover = remember(a, card) { { field, value -> a.update("card", card.id, JSONObject().put(field, value ?: JSONObject.NULL)) } }
    )
}

// Tab ids shown in the card preview, in display order.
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

/*
 * Renders a flow card's header and its full properties sheet with Compose. The head stacks a sync
 * banner, a cover with icon and name, the editable title and value, chips, a summary properties
 * row and a collapsible follow-up section. The properties sheet shows the same card as a page with
 * rows and an always-open follow-up footer. Both share FlowsState: the head toggles followUpOpen,
 * and the sheet clears propertiesOpen when it leaves composition.
 */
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
            summaryCount = flowCardFields(flow).size,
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
        domainRows = flowCardRows(state, card, flow),
        afterRows = {
            FlowFollowUp(model, state, actions, card, true, Modifier, true, {})
        },
    )
}

/*
 * Renders the lower part of a flow card in Compose: the card's property fields, an activity
 * section with a manual-log button, and a file list with open and delete chips per attachment.
 * Button presses either set fields on the shared FlowsState (editValue, sheet, deletingFile) or
 * hand the work to FlowActions. Every label comes from tr with a Spanish and an English text.
 */
// Property content of a card: the field section shown after the properties.
@Composable
internal fun flowCardPropertiesContent(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    card: FlowRecord,
    template: FlowRecord?,
) {
    FlowCardFieldsAfter(model, state, actions, card, template, isEdited = true)
}

@Composable
private fun FlowCardFoot(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    card: FlowRecord,
) {
    // Attachments are read once, so the count in the Files header and the list below come from the
    // same list in each composition.
    val attachments = model.attachments(card)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 16.dp)
            .testTag("card-foot"),
    ) {
        LibrarySection(
            title = tr("Actividad", "Activity"),
            action = tr("Registro manual", "Manual log"),
            true,
            onAction = remember(state) {
                {
                    // The edit value is cleared before the Record sheet is opened, so the sheet
                    // starts empty instead of showing text left from an earlier edit.
                    state.editValue = ""
                    state.sheet = FlowSheet.Record
                }
            },
        )
        FlowCardActivity(model, state, actions, card)

        Spacer(Modifier.height(16.dp))
        LibrarySection(
            title = "${tr("Archivos", "Files")} · ${attachments.size}",
            action = tr("Añadir archivo", "Add file"),
            true,
            onAction = remember(actions, card) { { actions.attach(card) } },
        )
        FlowCardFiles(state, actions, attachments)
    }
}

@Composable
private fun FlowCardFiles(
    state: FlowsState,
    actions: FlowActions,
    attachments: List<FlowRecord>,
) {
    val palette = LocalNotesPalette.current
    attachments.forEach { attachment ->
        LibraryCard(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth(),
        ) {
            NText(attachment.text("name"), size = 14)
            NText(
                flowSize(attachment.number("sizeBytes").toLong()),
                size = 12,
                color = palette.ter,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(top = 4.dp),
            ) {
                LibraryChip(
                    label = tr("Abrir o descargar", "Open or download"),
                    icon = "download",
                    onPress = remember(actions, attachment) { { actions.openAttachment(attachment) } },
                )
                LibraryChip(
                    label = tr("Eliminar archivo", "Delete file"),
                    icon = "delete",
                    onPress = remember(state, attachment) {
                        { state.deletingFile = attachment }
                    },
                )
            }
        }
    }
    // With an empty list the loop draws nothing, so this message is the only content under the
    // Files header.
    if (attachments.isEmpty()) {
        FlowEmpty(tr("La tarjeta aún no tiene archivos.", "The card has no files yet."))
    }
}

/*
 * Renders a preview panel for one flow card. It shows a header with the card's icon, name and
 * value, then an Open button, a tab strip and the selected tab's content. All selection and sheet
 * state lives in the shared FlowsState. Its cardTab field holds a tab id rather than a position,
 * so the preview converts between positions in CARD_PREVIEW_TABS and ids.
 */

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
        FlowCardTab(model, s, a, card, resolved)
    }
}

/*
 * Builds the parts of a flow card: a revenue summary line for closing pipelines, a chip row for
 * choosing a stage and contacting the person, and the card's cover. The chips change the shared
 * FlowsState sheet or pass the call to FlowActions.
 */
// Only closing-type pipelines show the expected revenue line.
@Composable
private fun FlowCardValue(flow: FlowRecord, pipelineItem: FlowRecord?) {
    // A null pipeline item also returns here, so the later lines can use pipelineItem as non-null.
    if (pipelineItem?.text("flowType") != "cierre") return
    // probability is truncated by toInt, so 39.9 shows as "39 %".
    val value = flowMoney(
        flow.number("expectedRevenue"),
        cardCurrency(flow, pipelineItem),
        pipelineItem.text("currencySymbolPosition", "prefix"),
        false,
    ) + " " + cardCurrency(flow, pipelineItem) + " · " + flow.number("probability").toInt() + " % · " +
        tr("cierre", "closing") + " " + flowDate(flow.text("expectedCloseDate"), true)
    NText(value, size = 13, color = LocalNotesPalette.current.ter_0d7)
}

@Composable
private fun FlowCardChips(
    state: FlowsState,
    actions: FlowActions,
    flow: FlowRecord,
    pipelineItem: FlowRecord?,
    horizontalPadding: Dp = 16.dp,
) {
    FlowChips(padding = horizontalPadding) {
        // If the pipeline is missing or has no stage whose id matches, the label is empty.
        val stage = pipelineItem?.list("stages")?.firstOrNull { it.text("id") == flow.text("stage") }
            ?.stageLabel.orEmpty()
        LibraryChip(stage, true, "expand_more") { state.sheet = FlowSheet.SelectStage }
        // Contact chips are disabled when the field is blank.
        LibraryChip(tr("Llamar", "Call"), leadingIcon = "call", enabled = flow.text("phone").isNotBlank()) {
            actions.contact("tel", flow.text("phone"))
        }
        LibraryChip(tr("Correo", "Email"), leadingIcon = "mail", enabled = flow.text("email").isNotBlank()) {
            actions.contact("mailto", flow.text("email"))
        }
    }
}

/**
 * Uses the card's own cover first, or JSON null when it has none. If noteCover gives null, the
 * cover is built from the tags instead, using an empty array when there are none.
 */
fun flowCardCover(card: FlowRecord): NoteCover =
    noteCover(JSONObject().put("cover", card.data.opt("cover") ?: JSONObject.NULL).toString())
        ?: noteColorCover(JSONObject().put("tags", card.data.optJSONArray("tags") ?: JSONArray()).toString())

/*
 * Renders the body of a flow card inside a parent column, choosing its content from state.cardTab.
 * Tab 0 shows the follow-up view, tab 1 the card's editable properties with extra rows and
 * trailing fields, tab 2 the activity list with a floating log button, and any other value a
 * clickable preview of the card's note. All state is shared through FlowsState. The same tab index
 * decides both the content and the bottom padding, and the log button writes editValue and sheet
 * there to open the record sheet.
 */
// Body of the flow card: draws the content of the selected card tab.
@Composable
private fun ColumnScope.FlowCardTab(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    card: FlowRecord,
    flow: FlowRecord?,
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
                        domainRows = flowCardRows(state, card, flow),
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

/*
 * Renders a flow's follow-up card in Compose: it finds the record's next-step activity and shows
 * its name, with a due label when one is set. When a toggle callback is given, the header becomes
 * a tappable row that collapses or expands the content. The motion content and the details below
 * the card both follow the same open flag.
 */
// The follow-up card of a flow: its label and next-step text, and the motion-animated details.
@Composable
private fun FlowFollowUp(model: FlowsModel, state: FlowsState, actions: FlowActions, record: FlowRecord, inspector: Boolean, modifier: Modifier = Modifier.padding(horizontal = 16.dp), open: Boolean = true, onToggle: (() -> Unit)? = null) {
    val palette = LocalNotesPalette.current
    val nextStepTaskId = record.text("nextStepTaskId")
    // The record's nextStepTaskId may match either an activity's id or its taskId, and the first
    // match wins; with no match, nextStep is null and the value falls back to the no-next-step
    // text.
    val nextStep = model.activities(record).firstOrNull { it.id == nextStepTaskId || it.text("taskId") == nextStepTaskId }
    // A missing or blank dueAt yields an empty suffix, so the title is just the next-step label;
    // otherwise " · " plus the label computed against model.now is appended.
    val dueLabel = nextStep?.text("dueAt")?.takeIf(String::isNotBlank)?.let { " · ${flowDueLabel(it, model.now)}" }.orEmpty()
    val title = "${tr("Siguiente paso", "Next step")}$dueLabel"
    val value = nextStep?.name ?: tr("Sin siguiente paso", "No next step")
    LibraryCard(modifier.fillMaxWidth()) {
        if (onToggle == null) {
            GroupLabel(title, color = palette.warn)
            NText(value, 16, fontWeight = FontWeight.SemiBold)
        } else {
            val nextLabel = tr("Seguimiento", "Follow-up")
        // This branch is used only when onToggle is set; the click label names the action the tap
        // will take, so it reads Collapse while open and Expand while closed.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(Radius.row).clickable(onClickLabel = if (open) tr("Plegar {0}", "Collapse {0}", nextLabel) else tr("Desplegar {0}", "Expand {0}", nextLabel), onClick = onToggle).testTag("card-follow-up"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                GroupLabel(title, color = palette.warn)
                // While collapsed, the next-step name is cut to one line.
                NText(value, 16, fontWeight = FontWeight.SemiBold, maxLines = if (open) Int.MAX_VALUE else 1)
            }
            Symbol(if (open) "expand_less" else "expand_more", size = 22, tint = palette.sec)
        }
        }
        // In inspector mode the motion content is skipped when there is no next step; otherwise it
        // is shown, even with a null nextStep.
        if (nextStep != null || !inspector) MotionVisibility(open) { FlowFollowUpButtons(nextStep, inspector, state, actions, palette) }
    }
    // The details sit outside the card, beneath it. Because open defaults to true, a card without
    // a toggle always shows them.
    MotionVisibility(open) { FlowFollowUpDetails(model, record, state, actions, inspector) }
}

/**
 * A null record does nothing.
 */
internal fun FlowFollowUpComplete(record: FlowRecord?, actions: FlowActions) {
    record?.let { activity -> flowCompleteActivity(actions, activity) }
}

/*
 * Renders the follow-up part of a flow card in Compose: buttons that complete a record, optionally
 * open a new task sheet or switch to the next-step sheet, plus detail rows for the latest event,
 * cycle count and a linked card. All interaction goes through the shared FlowsState, whose sheet
 * and draft fields pick what opens next, and through FlowActions. Click lambdas are wrapped in
 * remember keyed on the values they capture, so they are rebuilt only when those values change.
 */
/**
 * In compact mode only the primary button shows, at height 38 instead of 42, and the plain
 * Complete and next-step actions are hidden. With a null record, only the next-step link remains,
 * and only when not compact.
 */
@Composable
private fun FlowFollowUpButtons(record: FlowRecord?, compact: Boolean, state: FlowsState, actions: FlowActions, palette: NotesPalette) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        if (record != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PrimaryButton(tr("Completar y programar", "Complete and schedule"), modifier = Modifier.weight(1f), height = if (compact) 38 else 42, onClick = remember(record, actions, state) {
                    { flowFollowUpCompleteAndOpen(state, record, actions) }
                })
                if (!compact) {
                    TextAction(onClick = remember(record, actions) { { FlowFollowUpComplete(record, actions) } }) { NText(tr("Completar", "Complete"), 13) }
                }
            }
        }
        if (!compact) {
            TextAction(onClick = remember(state) { { state.sheet = FlowSheet.NextStep } }) { NText(tr("Cambiar o crear otro paso", "Change or create next step"), 13, palette.primary) }
        }
    }
}

/**
 * Completion runs first. The draft is then reset to "{}" before switching to the Task sheet, so
 * that sheet does not start from an earlier draft.
 */
private fun flowFollowUpCompleteAndOpen(state: FlowsState, record: FlowRecord, actions: FlowActions) {
    FlowFollowUpComplete(record, actions)
    state.draft = "{}"
    state.sheet = FlowSheet.Task
}

@Composable
internal fun FlowFollowUpDetails(model: FlowsModel, record: FlowRecord, state: FlowsState, actions: FlowActions, fullScreen: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val lastEvent = model.events(record).firstOrNull()
        // The first event returned is shown as the last one. The " · ago" suffix is added only
        // when createdAt is positive, so a zero or missing timestamp shows the event text alone.
        FlowProperty("history", tr("Último evento", "Last event"), lastEvent?.let { e -> model.eventText(e, record) + (e.timestamp("createdAt").takeIf { it > 0 }?.let { " · ${flowAgo(it, model.now)}" }.orEmpty()) } ?: tr("Sin eventos todavía", "No events yet"))
        FlowProperty(icon = "autorenew", tr("Ciclos", "Cycles"), tr("{0} de seguimiento", "{0} of follow-up", record.number("cycleCount").toInt()))
        // The linked card is matched by its id or by its stored "_id" text.
        val relatedId = model.of("link").firstNotNullOfOrNull { it.otherCardId(record) }
        val related = model.of("card").firstOrNull { it.id == relatedId || it.text("_id") == relatedId }
        if (related != null) {
            FlowProperty(icon = "link", tr("Relacionada", "Related"), related.name + " › " + tr("continuar", "continue"), click = remember(state, related, actions) { { state.openCard(related); actions.context(related) } })
        } else FlowProperty(icon = "link", tr("Relacionada", "Related"), tr("Sin tarjeta relacionada", "No related card"))
        // The full-screen view leaves out the follow-up action row.
        if (!fullScreen) FlowFollowUpActions(state, actions, record)
    }
}

/*
 * Builds the follow-up part of a flow card: a grid of action tiles that either open an editing
 * sheet or change the record's trackingStatus, the keys of the fields a card shows, one composable
 * row per key, and readable labels for flow kinds. Field keys come from the flow's "fields" list,
 * or from defaultFlowFields when there is no flow. Built-in CARD_FIELDS keys always come before
 * custom cf_ keys.
 */
@Composable
private fun FlowFollowUpActions(state: FlowsState, actions: FlowActions, record: FlowRecord) {
    ActionTiles(listOf(
        LibraryAction("add_task", null, null, {
            // The "Create task" and "Schedule activity" tiles do the same thing: each resets draft
            // to an empty JSON object and opens the Task sheet.
            state.draft = "{}"
            state.sheet = FlowSheet.Task
        }, tr("Crear tarea", "Create task")),
        LibraryAction("add_link", null, null, {
            state.editValue = ""
            state.sheet = FlowSheet.LinkTask
        }, tr("Vincular tarea", "Link task")),
        LibraryAction("edit_note", null, null, {
            state.editValue = ""
            state.sheet = FlowSheet.Record
        }, tr("Registro manual", "Manual log")),
        LibraryAction("event", null, null, {
            state.draft = "{}"
            state.sheet = FlowSheet.Task
        }, tr("Programar actividad", "Schedule activity")),
        LibraryAction("pause_circle", null, null, {
            // Each status change first hands the current record to state.markUndo, then sends only
            // the trackingStatus key in the update.
            state.markUndo(listOf(record))
            actions.update("card", record.id, JSONObject().put("trackingStatus", "paused"))
        }, tr("Pausar seguimiento", "Pause follow-up")),
        LibraryAction("check_circle", null, null, {
            state.markUndo(listOf(record))
            actions.update("card", record.id, JSONObject().put("trackingStatus", "completed"))
        }, tr("Completar seguimiento", "Complete follow-up")),
    ), 3, 58, true, false, false, true)
    // Reactivate is offered only for paused or completed; any other value, including a missing
    // one, shows no button.
    if (record.text("trackingStatus") in listOf("paused", "completed")) {
        TextAction({
            state.markUndo(listOf(record))
            actions.update("card", record.id, JSONObject().put("trackingStatus", "active"))
        }) {
            Text(tr("Reactivar", "Reactivate"))
        }
    }
}

/**
 * A field without an "enabled" flag counts as enabled.
 */
private fun flowEnabledFields(flow: FlowRecord?) =
    (flow?.list("fields") ?: defaultFlowFields())
        .filter { it.optBoolean("enabled", true) }
        .map { it.text("key") }
        .toSet()

/**
 * With name and address enabled, address is kept. If country is also enabled, address is dropped.
 * billingCadence is never kept by this filter.
 */
private fun flowCardFields(flow: FlowRecord?): List<String> {
    val enabled = flowEnabledFields(flow)
    // "address" is shown on its own only when the country field is not enabled
    val fixed = CARD_FIELDS.map { it.first }.filter {
        (it in enabled && it !in setOf("billingCadence", "address")) ||
            (it == "address" && "address" in enabled && "country" !in enabled)
    }
    // Custom keys come only from the flow itself, never from the defaults, so a null flow yields
    // none.
    val custom = (flow?.list("fields") ?: emptyList())
        .filter { it.text("key").startsWith("cf_") && it.optBoolean("enabled", true) }
        .map { it.text("key") }
    return fixed + custom
}

private fun flowCardRows(
    state: FlowsState,
    card: FlowRecord,
    flow: FlowRecord?,
): List<@Composable () -> Unit> {
    val items = flow?.list("fields") ?: emptyList()
    return flowCardFields(flow).mapNotNull<String, @Composable () -> Unit> { key ->
        val field = CARD_FIELDS.firstOrNull { it.first == key }
        val item = items.firstOrNull { it.text("key") == key }
        when {
            // Built-in keys always get a row, labelled from the Spanish/English pair in
            // CARD_FIELDS. mapNotNull drops custom keys that have no matching item or whose type
            // is file or checklist.
            field != null -> { { FlowCardRow(state, card, flow, key, field.second, tr(field.third.first, field.third.second)) } }
            item == null -> null
            item.text("type") in setOf("file", "checklist") -> null
            else -> { { FlowCustomRow(state, card, item) } }
        }
    }
}

/**
 * Unknown values are returned unchanged as their own label.
 */
private fun flowKindLabel(value: String) = when (value) {
    "recurring" -> tr("Recurrente", "Recurring")
    "weekly" -> tr("semanal", "weekly")
    "biweekly" -> tr("quincenal", "biweekly")
    "monthly" -> tr("mensual", "monthly")
    "quarterly" -> tr("trimestral", "quarterly")
    "annual" -> tr("anual", "annual")
    "one_time" -> tr("Único", "One-time")
    else -> value
}

/*
 * Renders editable property rows for a flow card. FlowCardRow formats a built-in field chosen by
 * its key, and FlowCustomRow formats a user-defined field looked up in the card's customFields
 * list. Both pass PropertyRowView a display string, with blank shown as "—". On edit, both hand
 * FlowsState.edit a key, a label and the raw or edit-formatted value, never the display string.
 */
/** Cada fila es editable; los valores vacíos se muestran como "—". */
@Composable
private fun FlowCardRow(
    state: FlowsState,
    card: FlowRecord,
    flow: FlowRecord?,
    key: String,
    icon: String,
    label: String,
) {
    val tagArray = card.data.array("tags")
    // Tags are read once and reused for both the displayed list and the edit text.
    val tags = (0 until tagArray.length()).map { tagArray.getString(it) }
    val recurring = card.text("revenueKind") == "recurring"
    // The "—" fallback covers each whole branch. A recurring kind shows "kind · cadence", and
    // country with only an address shows just the address because blank parts are filtered out.
    val value = when (key) {
        "revenueKind" -> flowKindLabel(card.text(key)) + if (recurring) " · " + flowKindLabel(card.text("billingCadence")) else ""
        "expectedRevenue" -> flowMoney(card.number(key), cardCurrency(card, flow), flow?.text("currencySymbolPosition", "prefix") ?: "prefix", false)
        "probability" -> "${card.number(key).toInt()} %"
        "tags" -> tags.joinToString(", ")
        "country" -> listOf(card.text(key), card.text("address")).filter { it.isNotBlank() }.joinToString(" · ")
        "expectedCloseDate" -> flowDate(card.text(key), true)
        else -> card.text(key)
    }.ifBlank { "—" }
    PropertyRowView(
        label = label,
        value = value,
        icon = icon,
        onClick = {
            state.edit(key, label, when {
                key == "tags" -> tags.joinToString(", ")
                // A blank amount stays blank instead of being turned into a number; otherwise
                // FlowAmount.editText formats the stored number.
                key == "expectedRevenue" || key == "probability" -> if (card.text(key).isBlank()) card.text(key) else FlowAmount.editText(card.number(key))
                else -> card.text(key)
            })
        },
        // Recurrencia junto al tipo de ingreso; dirección junto al país.
        trailing = if (key == "revenueKind" && recurring) {
            {
                OutlineAction(tr("Cadencia", "Cadence")) {
                    // Cadence is edited under its own key even though it sits on the revenueKind
                    // row.
                    state.edit("billingCadence", tr("Cadencia", "Cadence"), card.text("billingCadence"))
                }
            }
        } else if (key == "country" && "address" in flowEnabledFields(flow)) {
            {
                // Shown only when the flow enables the "address" field.
                OutlineAction(tr("Dirección", "Address")) {
                    state.edit("address", tr("Dirección", "Address"), card.text("address"))
                }
            }
        } else {
            // Null means the row gets no inline action.
            null
        },
    )
}

@Composable
private fun FlowCustomRow(state: FlowsState, card: FlowRecord, field: JSONObject) {
    val key = field.text("key")
    val label = field.text("label", key)
    // The first customFields entry with a matching key wins, and a missing entry yields an empty
    // string.
    val value = card.list("customFields")
        .firstOrNull { it.text("key") == key }
        ?.text("value") ?: ""
    val isDate = field.text("type") == "date"
    // Edits go to FlowsState under a "custom:"-prefixed key, which keeps them apart from built-in
    // keys.
    PropertyRowView(
        label = label,
        value = (if (isDate && value.isNotBlank()) flowDate(value, true) else value).ifBlank { "—" },
        icon = if (isDate) "event" else "info",
        onClick = {
            state.edit(
                "custom:$key",
                label,
                if (field.text("type") in setOf("number", "percent", "currency") && value.toDoubleOrNull() != null) {
                    // Only number, percent or currency values that parse as doubles are
                    // reformatted; anything else is edited as stored.
                    FlowAmount.editText(value.toDouble())
                } else {
                    value
                },
            )
        },
    )
}

/*
 * Draws the lower part of a flow card: editors for custom fields defined in the flow's schema,
 * then a group of information rows. Schema definitions come from syncInfo and are matched by key
 * to the values stored on the record. Each information row is a composable lambda, and the list is
 * passed to SegmentedGroup under the information heading.
 */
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
            add { PropertyRowView(stringResource(R.string.property_edited), propertyEdited(timestamp(record, "updatedAt").takeIf { it > 0L }), readonly = true) }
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

/*
 * Renders the pieces of a flow card: file attachment rows, section headers, stage chips and task
 * rows. File rows read a field's string value through flowStoredFile, which decides whether the
 * value is an uploaded file (open and replace) or plain or empty text. Task rows derive their look
 * from custom field values (taskState, urgency, due, assignee) and from the stage metadata that
 * flowStateMeta returns for the current state. All composables read colors from LocalNotesPalette.
 * They send user intent out through callbacks or FlowActions and hold no state of their own.
 */
// ---------------------------------------------------------------------------
// Shared building blocks
// ---------------------------------------------------------------------------

@Composable
private fun FlowFilePill(
    value: String,
    onOpen: (() -> Unit)?,
    onPick: () -> Unit,
    onRemove: (() -> Unit)?,
) {
    val palette = LocalNotesPalette.current
    // A value counts as a file only when it parses as JSON with a non-blank url. Any other
    // non-blank string is shown as plain text and still offers Remove.
    val stored = flowStoredFile(value)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol("attach_file", size = 20, color = palette.Ter)
        NText(
            value = tr("Archivo", "File"),
            fontSize = 13,
            color = palette.Ter,
            modifier = Modifier.width(96.dp),
        )
        // Shows the stored file name, or the raw value, or "No file" when blank. Only a parsed
        // file gets the primary color and a tap target.
        NText(
            value = stored?.text("name") ?: value.ifBlank { tr("Sin archivo", "No file") },
            fontSize = 14,
            color = if (stored != null) palette.Primary else palette.Ter,
            modifier = Modifier
                .weight(1f)
                .then(
                    if (stored != null) {
                        // Callers must pass a non-null onOpen whenever the value parses as a
                        // stored file. The minimum 48dp height keeps the tap area usable while
                        // wrapContentHeight keeps the text vertically centred.
                        Modifier
                            .heightIn(min = 48.dp)
                            .clickable(onClick = onOpen!!)
                            .wrapContentHeight()
                    } else {
                        Modifier
                    },
                ),
        )
        TextAction(
            onClick = onPick,
            content = {
                NText(
                    value = if (stored == null) tr("Adjuntar", "Attach") else tr("Reemplazar", "Replace"),
                    fontSize = 13,
                    color = palette.Primary,
                )
            },
            modifier = Modifier.heightIn(min = 48.dp),
        )
        // Remove appears for any non-blank value, parsed or not, so onRemove must be non-null in
        // that case.
        if (value.isNotBlank()) {
            TextAction(
                onClick = onRemove!!,
                content = {
                    NText(
                        value = tr("Quitar", "Remove"),
                        fontSize = 13,
                        color = palette.Err,
                    )
                },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

/**
 * Works like FlowFilePill but is bound to one custom field of a record. Open, pick and remove go
 * straight to FlowActions instead of caller lambdas.
 */
@Composable
private fun FlowFileField(
    record: FlowRecord,
    field: JSONObject,
    value: String,
    state: FlowsState,
    actions: FlowActions,
) {
    val palette = LocalNotesPalette.current
    val stored = flowStoredFile(value)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol("attach_file", size = 20, color = palette.Ter)
        NText(
            value = field.text("label"),
            fontSize = 13,
            color = palette.Ter,
            modifier = Modifier.width(96.dp),
            maxLines = 1,
        )
        NText(
            value = stored?.text("name") ?: value.ifBlank { tr("Sin archivo", "No file") },
            fontSize = 14,
            color = if (stored != null) palette.Primary else palette.Ter,
            modifier = Modifier
                .weight(1f)
                .then(
                    if (stored != null) {
                        // The URL, name and MIME type all come from the same parsed object, so
                        // opening needs no further lookup.
                        Modifier
                            .heightIn(min = 48.dp)
                            .clickable {
                                actions.openFile(
                                    stored.text("url"),
                                    stored.text("name"),
                                    stored.text("mime"),
                                )
                            }
                            .wrapContentHeight()
                    } else {
                        Modifier
                    },
                ),
            maxLines = 1,
        )
        // Picking a file is keyed by the field's key. Storing the result into the record is left
        // to pickFieldFile.
        TextAction(
            onClick = { actions.pickFieldFile(record, field.text("key")) },
            content = {
                NText(
                    value = if (stored == null) tr("Adjuntar", "Attach") else tr("Reemplazar", "Replace"),
                    fontSize = 13,
                    color = palette.Primary,
                )
            },
            modifier = Modifier.heightIn(min = 48.dp),
        )
        // Remove rewrites the whole customFields array rather than patching one entry. Every entry
        // with this key is dropped and one entry with an empty value is appended. For example,
        // [{key:a,value:x},{key:f,value:{url…}}] becomes [{key:a,value:x},{key:f,value:""}], so
        // the field moves to the end of the list.
        if (value.isNotBlank()) {
            TextAction(
                onClick = {
                    state.markUndo(listOf(record))
                    actions.update(
                        "card",
                        record.id,
                        JSONObject().put(
                            "customFields",
                            JSONArray(
                                record.list("customFields")
                                    .filter { it.text("key") != field.text("key") }
                                    .plus(
                                        JSONObject()
                                            .put("key", field.text("key"))
                                            .put("value", ""),
                                    ),
                            ),
                        ),
                    )
                },
                content = {
                    NText(tr("Quitar", "Remove"), fontSize = 13, color = palette.Err)
                },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

/** Parses a stored file value; returns it only when it is a JSON object with a non-blank url. */
fun flowStoredFile(value: String): JSONObject? {
    // runCatching turns a JSON parse failure into null, so plain file names and empty strings
    // never throw here.
    val parsed = runCatching { JSONObject(value) }.getOrNull()
    return if (parsed != null && parsed.text("url").isNotBlank()) parsed else null
}

@Composable
private fun FlowSectionHeader(title: String, count: Int, trailing: (() -> Unit)? = null) {
    // Shows an uppercased title on the left. Any trailing content, then an 8dp gap and the count,
    // are pushed to the right because the title takes all remaining weight.
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NText(
            title.uppercase(),
            color = palette.Ter,
            fontSize = 12,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.4f,
            modifier = Modifier.weight(1f),
        )
        if (trailing != null) trailing()
        Spacer(Modifier.width(8.dp))
        NText(
            count.toString(),
            color = palette.Ter,
            fontSize = 12,
        )
    }
}

/** Stage pill; the active one wears its stage color. */
@Composable
private fun FlowStateChip(
    label: String,
    color: Color,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // The click handler does nothing, so the chip is display only. Selection styling comes
    // entirely from flowChipColors and the active flag.
    val chip = flowChipColors(color, active)
    OutlinedFlatChip(
        onClick = {},
        selected = active,
        modifier = modifier,
        label = { NText(label, fontSize = 12, maxLines = 1) },
        colors = chip.colors,
        border = chip.border,
    )
}

/*
 * Shows a flow record's checklist block as a labelled list of rows with a drag handle, checkbox,
 * tappable text and remove button, followed by an add action. The block value is a JSON array
 * string of item objects. Each toggle or removal builds a full new list from the parsed items and
 * saves it through saveChecklistField. Text edits and new items open the state prompt instead of
 * being saved here.
 */
@Composable
private fun FlowChecklist(record: FlowRecord, block: JSONObject, value: String, state: FlowsState, actions: FlowActions) {
    // An unreadable checklist is shown as such and left untouched.
    val array = try {
        // A blank value counts as an empty checklist rather than a parse error, so a fresh block
        // reads "0 of 0".
        if (value.isBlank()) JSONArray() else JSONArray(value)
    } catch (e: JSONException) {
        FlowEmpty(tr("No se puede leer este checklist. Se conserva sin modificar.", "This checklist cannot be read. It is preserved unchanged."))
        // Returning here skips the label, rows and add action, so nothing can save over the
        // unreadable value.
        return
    }
    val items = array.objects()
    // Serialises the whole given list as the new block value, replacing the old array rather than
    // patching one entry.
    fun save(list: List<JSONObject>) {
        saveChecklistField(state, record, actions, block, list)
    }
    // Counts items whose "checked" is true; three items with two checked gives "label · 2 of 3".
    Box(Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 4.dp)) { GroupLabel(text(block, "label") + " · " + items.count { it.optBoolean("checked") } + " " + tr("de", "of") + " " + items.size) }
    items.forEachIndexed { index, item ->
        val dragOffset = remember { mutableFloatStateOf(0f) }
        // The pointer input restarts when index or record.raw changes, and its handler is rebuilt
        // when the parsed items or the block change.
        val pointerInput = Modifier.fillMaxWidth().pointerInput(
            index,
            record.raw,
            remember(record, items, index, state, actions, block) {
                FlowChecklistDragHandler(dragOffset, items, index, state, record, actions, block)
            },
        )
        Row(pointerInput, verticalAlignment = Alignment.CenterVertically) {
            Symbol("drag_indicator", size = 18)
            WaCheckbox(
                checked = item.optBoolean("checked"),
                onCheckedChange = remember(record, items, index, state, actions, block) {
                    { checked ->
                        val updated = items.mapIndexed { itemIndex, entry ->
                            if (itemIndex == index) merge(entry, JSONObject().put("checked", checked)) else entry
                        }
                        // Only the toggled entry gets the new checked flag merged in, and its
                        // other fields are kept.
                        save(updated)
                    }
                },
            )
            NText(text(item, "text"), 14, modifier = Modifier.weight(1f).clickable {
                editChecklistItem(state, block, index, item)
            })
            TouchIcon("close", tr("Quitar elemento", "Remove item"), size = 48, onClick = remember(record, state, actions, block, items, index) {
                {
                    // Removing index 1 from [a, b, c] saves [a, c].
                    val remaining = items.filterIndexed { itemIndex, _ -> itemIndex != index }
                    save(remaining)
                }
            })
        }
    }
    // A null itemIndex opens the editor for a new item rather than an existing one.
    TextAction(remember(state, block) { { addChecklistItem(state, block) } }) { Symbol("add", size = 18); NText(tr("Añadir elemento", "Add item"), 14) }
}

/*
 * Holds the card's checklist and activity helpers. Checklist edits open a state prompt keyed
 * "checklist:<fieldKey>:<index or add>", and saving rewrites the card's whole customFields array.
 * The activity helpers branch on isLeadTask to choose between lead-task and generic activity
 * handling.
 */
// Replaces the checklist custom field of the card with the given items, keeping the other fields.
internal fun saveChecklistField(
    state: FlowsState,
    record: FlowRecord,
    actions: FlowActions,
    field: JSONObject,
    items: List<JSONObject>,
) {
    // The undo snapshot is taken before the update, so it holds the record's prior fields.
    state.markUndo(listOf(record))
    // The filter drops every entry with the same key, including duplicates, and then appends the
    // new one. The checklist therefore moves to the end, with its items stored as a JSON string.
    actions.update(
        "card",
        record.id,
        JSONObject().put(
            "customFields",
            JSONArray(
                record.list("customFields").filter { it.text("key") != field.text("key") } +
                    JSONObject()
                        .put("key", field.text("key"))
                        .put("value", JSONArray(items).toString()),
            ),
        ),
    )
}

/**
 * The index in the key tells the edit result which item to replace, and the prompt starts with the
 * item's current text.
 */
private fun editChecklistItem(state: FlowsState, field: JSONObject, index: Int, item: JSONObject) {
    state.edit(
        "checklist:" + field.text("key") + ":" + index,
        tr("Editar elemento", "Edit item"),
        item.text("text"),
    )
}

private fun addChecklistItem(state: FlowsState, field: JSONObject) {
    state.edit(
        "checklist:" + field.text("key") + ":add",
        tr("Agregar elemento", "Add item"),
        "",
    )
}

/**
 * Non-lead tasks give "". Otherwise taskId is used, and _id is used only for records of type
 * "task".
 */
fun flowEventTask(event: FlowRecord): String {
    if (!isLeadTask(event)) return ""
    return event.text("taskId").ifBlank {
        if (event.type == "task") event.text("_id") else ""
    }
}

private fun flowPlannedMenu(s: FlowsState, event: FlowRecord) {
    s.eventId = event.id
    s.editValue = event.name
    // Due time is shown in local time, truncated to minutes; no due date gives an empty value.
    val due = timestamp(event, "dueAt").takeIf { it > 0L }?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime()
            .withSecond(0).withNano(0).toString()
    }
    s.draft = JSONObject()
        .put("type", event.text("activityType", event.text("type", "todo")))
        .put("due", due ?: "")
        .toString()
    s.sheet = FlowSheet.Event
}

fun flowCompleteActivity(a: FlowActions, activity: FlowRecord) {
    // The command name and the payload key switch together on isLeadTask.
    a.command(
        activity.type,
        activity.id,
        if (isLeadTask(activity)) "crm:completeLeadTask" else "crm:completeActivity",
        JSONObject().put(if (isLeadTask(activity)) "taskId" else "id", getActivityRef(activity)),
        null,
    )
}

/*
 * Draws the activity part of a flow record card: planned activities that are still open, a history
 * list that can be made compact, and a refresh control. Rows read from FlowsModel and change
 * shared FlowsState fields such as draft, selected, sheet, compact and the date fields; setting
 * sheet is what opens an editor. Work such as completing, retrying or refreshing goes through
 * FlowActions. openEventRecord picks the sheet from a record's collection and fills the state
 * fields first, then sets the sheet.
 */
// Planned activities and event history of a flow record, with a refresh button at the end.
@Composable
private fun FlowCardActivity(model: FlowsModel, state: FlowsState, actions: FlowActions, record: FlowRecord) {
    val palette = LocalNotesPalette.current
    val more = tr("Más acciones", "More actions")
    // Activities that share an activity ref (taskId, or _id when taskId is missing) keep only the
    // first one, so a task and its server activity give one row. Any with status completed, done or
    // canceled, or whose activity ref is in trashedTasks, are then dropped.
    val activities = model.activities(record).distinctBy { it.activityRef }.filter { activity ->
        activity.text("status") !in listOf("completed", "done", "canceled") && getActivityRef(activity) !in state.trashedTasks
    }

    Box(Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 2.dp)) {
        GroupLabel(tr("Planeadas", "Planned"))
    }

    activities.forEach { activity ->
        val openMenu = { flowPlannedMenu(state, activity) }
        val task = flowEventTask(activity)
        // A tap opens the linked task when flowEventTask returns a non-blank value. Otherwise it
        // falls back to the same menu that a long press opens.
        val rowAction = { if (task.isNotBlank()) actions.openTask(task) else openMenu() }
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(onLongClickLabel = more, onClick = rowAction, onLongClick = openMenu)
                .padding(start = 20.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.size(30.dp).background(palette.warn.copy(alpha = .1f), Radius.Pill), contentAlignment = Alignment.Center) {
                // A missing or unknown activityType gets the generic "event" icon.
                val icon = when (activity.text("activityType")) {
                    "call" -> "call"
                    "email" -> "mail"
                    "meeting" -> "groups"
                    "note" -> "edit_note"
                    "upload" -> "upload_file"
                    "todo" -> "task"
                    else -> "event"
                }
                Symbol(icon, 17, palette.warn)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                NText(model.eventText(activity, record), 14)
                NText("${flowDueLabel(activity.text("dueAt"), model.now)} · ${tr("tarea", "task")}", 12, palette.ter)
                if (activity.text("status") !in listOf("completed", "done", "canceled")) {
                    FlowChipWrap {
                        LibraryChip(tr("Terminada", "Completed")) { flowCompleteActivity(actions, activity) }
                        // This completes the activity, then resets draft to an empty JSON object
                        // before opening the Task sheet. The follow-up task therefore starts blank
                        // and does not carry over the old draft.
                        LibraryChip(tr("Terminar y programar", "Complete and schedule")) {
                            flowCompleteActivity(actions, activity)
                            state.draft = "{}"
                            state.sheet = FlowSheet.Task
                        }
                    }
                }
            }
            // The 32dp box with unbounded wrapContentSize lets the 48dp touch target spill past
            // its slot without making the row taller.
            Box(Modifier.size(32.dp).wrapContentSize(unbounded = true)) { TouchIcon("more_horiz", more, action = openMenu, size = 18, box = 48) }
        }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        GroupLabel(tr("Historial", "History"))
        Spacer(Modifier.weight(1f))
        // Turning compact on cuts each history row's vertical padding from 10dp to 4dp and hides
        // the date and type line.
        TextAction({ state.compact = !state.compact }) { NText(tr("Compacto", "Compact"), 13, palette.primary) }
    }
    val events = model.events(record)
    events.forEach { event ->
        val rowAction = { openEventRecord(state, event) }
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(onLongClickLabel = more, onClick = rowAction, onLongClick = rowAction)
                .padding(horizontal = 20.dp, vertical = if (state.compact) 4.dp else 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FlowEventIcon(event.text("eventType"))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                NText(model.eventText(event, record), 14)
                if (!state.compact) NText("${flowDayLabel(event.timestamp("createdAt").toString(), model.now)} · ${flowEventLabel(event.text("eventType"))}", 12, palette.ter)
                // A missing payload becomes an empty object, so the lookups below fall back to
                // defaults instead of failing.
                val payload = event.data.optJSONObject("payload") ?: org.json.JSONObject()
                // noteId wins; documentId is used only when noteId is absent, and the link shows
                // only if one of them is non-blank.
                if (!payload.text("noteId", payload.text("documentId")).isNullOrBlank()) {
                    TextAction({ actions.openNote(payload.text("noteId", payload.text("documentId"))) }) { NText(tr("Abrir nota vinculada", "Open linked note"), 13, palette.primary) }
                }
                // Retry shows only for a failed run that has a runId. It sends
                // crm:retryAutomationRun with that runId to the event.
                if (!payload.text("runId").isNullOrBlank() && payload.text("status") == "failed") {
                    TextAction({ actions.command("event", event.id, "crm:retryAutomationRun", JSONObject().put("runId", payload.getString("runId")), null) }) {
                        NText(tr("Reintentar", "Retry"), 13, palette.err)
                    }
                }
            }
            TouchIcon("more_horiz", more, action = rowAction, size = 18, box = 48)
        }
    }
    // The whole 48dp strip takes the click and asks actions.context to reload this record. The
    // text inside draws the 42dp bordered button look.
    Box(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp).clickable { actions.context(record) }, contentAlignment = Alignment.Center) {
        NText(tr("Actualizar", "Refresh"), 13, modifier = Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, palette.edge, RoundedCornerShape(12.dp)).wrapContentHeight(), align = TextAlign.Center)
    }
}

/**
 * Each branch fills the editor fields and eventId before setting sheet. Any collection other than
 * tasks or events opens in the entry's edit form.
 */
private fun openEventRecord(state: FlowsState, record: FlowRecord) = when (record.collection) {
    "tasks" -> {
        // The due value is dueDate, else scheduledAt, else dateInputSafe of the record id. Its
        // date part goes to whenField and its time part to endField.
        val due = record.data.optString("dueDate").ifBlank { record.data.optString("scheduledAt") }.takeIf(String::isNotBlank)
            ?: dateInputSafe(record.id)
        state.whenField = due.dateText()
        state.endField = due.timeText()
        state.draft = record.toDraft("Task")
        state.eventId = record.id
        state.sheet = FlowSheet.Task
    }
    "events" -> {
        // The start comes from startAt, then startsAt, then the record id, each passed through
        // dateInputSafe.
        state.whenField = dateInputSafe(record.text("startAt").ifBlank { record.text("startsAt") }.ifBlank { record.id })
        state.draft = record.toDraft("Event")
        state.eventId = record.id
        state.sheet = FlowSheet.Event
    }
    else -> {
        state.draft = record.toDraft("Note")
        state.eventId = record.id
        // noteView is reset to false each time a record is opened as a note.
        state.noteView = false
        state.sheet = FlowSheet.EventEdit
    }
}

/*
 * Composable pieces and helpers for a flow card's detail view: confirm dialogs that delete a card
 * attachment or history entry through FlowActions.command and property rows. The rest are pure
 * helpers that parse dates, format sizes and times, and check inbox references and URIs.
 */
@Composable
fun FlowFileDelete(state: FlowsState, actions: FlowActions, record: FlowRecord) {
    // The dialog is closed by clearing state.deletingFile before the command is sent. The
    // attachment id sent is the record's "_id" text, and record.id is passed as the fallback
    // argument.
    ConfirmDialog(
        tr("¿Eliminar archivo?", "Delete file?"),
        tr("¿Eliminar {0} de esta tarjeta?", "Delete {0} from this card?", record.text("name")),
        tr("Eliminar archivo", "Delete file"),
        onConfirm = {
            state.deletingFile = null
            actions.command("attachment", record.id, "crm:deleteCardAttachment", JSONObject().put("id", record.text("_id", record.id)), null)
        },
        onCancel = { state.deletingFile = null },
        modifier = Modifier.testTag("attachment-delete-confirm"),
    )
}

@Composable
fun FlowEventDelete(state: FlowsState, actions: FlowActions, record: FlowRecord) {
    // Records of type "event" go to crm:deleteNote with an "eventId" key. Every other type goes to
    // crm:deleteActivity with an "id" key. Both send record.activityRef as the value.
    ConfirmDialog(
        tr("¿Eliminar entrada del historial?", "Delete history entry?"),
        tr(
            "La entrada se borra del historial de esta tarjeta y no se puede recuperar.",
            "The entry is deleted from this card's history and cannot be recovered.",
        ),
        tr("Eliminar", "Delete"),
        onConfirm = {
            state.deletingEvent = null
            val isEvent = record.type == "event"
            actions.command(
                record.type,
                record.id,
                if (isEvent) "crm:deleteNote" else "crm:deleteActivity",
                JSONObject().put(if (isEvent) "eventId" else "id", record.activityRef),
                null,
            )
        },
        onCancel = { state.deletingEvent = null },
        modifier = Modifier.testTag("event-delete-confirm"),
    )
}

@Composable
fun FlowProperty(
    icon: String,
    label: String,
    value: String,
    trailing: Pair<String, () -> Unit>? = null,
    click: (() -> Unit)? = null,
) {
    // With a trailing action, the row's vertical padding is 0 and its end padding shrinks to 8dp,
    // because the trailing text brings its own 48dp height and 8dp side padding. Without one, the
    // row keeps 8dp top and bottom and 20dp at the end.
    val palette = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(click?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(start = 20.dp, top = if (trailing != null) 0.dp else 8.dp, end = if (trailing != null) 8.dp else 20.dp, bottom = if (trailing != null) 0.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(icon, 20, palette.ter)
        NText(label, fontSize = 13, color = palette.ter, modifier = Modifier.width(96.dp))
        // A clickable row shows its value in the main text colour, and a plain row uses the
        // secondary colour.
        NText(value, fontSize = 14, color = if (click == null) palette.sec else palette.text, modifier = Modifier.weight(1f))
        trailing?.let { (text, action) ->
            NText(
                text,
                fontSize = 12,
                color = palette.primary,
                modifier = Modifier
                    .height(48.dp)
                    .clickable(onClick = action)
                    .padding(horizontal = 8.dp)
                    .wrapContentHeight(),
            )
        }
    }
}

/** The record's text under [key], empty when it has none. */
private fun FlowRecord.optionalText(key: String): String = text(key)

private val FlowRecord.isOverdue: Boolean
    get() {
        // due_day wins over due_date. A record with both blank or missing is never overdue.
        val value = optionalText("due_day").takeIf { it.isNotBlank() } ?: optionalText("due_date").takeIf { it.isNotBlank() } ?: return false
        // Only the first ten characters are parsed, so a full timestamp is read by its
        // calendar-day prefix. Text that does not parse counts as not overdue.
        val day = runCatching { LocalDate.parse(value.take(10)) }.getOrNull() ?: return false
        // Only a day strictly before today in the device zone is overdue, so a card due today is
        // not.
        return day < LocalDate.now(ZoneId.systemDefault())
    }

private fun FlowRecord.displayTitle(): String =
    text("title", text("name", tr("Sin título", "Untitled")))

/**
 * Only the exact text "true" marks a file as pinned.
 */
private fun isInboxFile(record: FlowRecord): Boolean = record.text("pinned", "false") == "true"

private fun isInteractiveInboxKind(kind: String): Boolean =
    kind in setOf("managed_note", "managed_draft", "input_request")

private fun requireInboxTarget(id: String) {
    if (id.isBlank()) error(tr("El mensaje llegó sin referencia.", "The message has no reference."))
}

/**
 * Refs are trimmed, blanks dropped and duplicates removed in first-seen order, so [" a ", "a", ""]
 * becomes ["a"].
 */
private fun List<String>.serverSafeInboxRefs(): List<String> =
    map(String::trim).filter(String::isNotBlank).distinct()

private fun requireServerSafeInboxRefs(label: String, ids: List<String>): List<String> {
    val safeIds = ids.serverSafeInboxRefs()
    // A list is refused when nothing is left after cleaning, or when any ref still carries the
    // "local:" prefix.
    if (safeIds.isEmpty() || safeIds.any { it.startsWith("local:") }) {
        error(
            tr(
                "$label aún no tiene referencia verificada por el servidor. Sincroniza antes de confirmar.",
                "$label does not have a server-verified reference yet. Sync before confirming.",
            ),
        )
    }
    return safeIds
}

private fun breadcrumbTop(scroll: ScrollState): Boolean {
    // linearTraversalOffset gives 0f for index 0 and null for any other index, and a null offset
    // counts as top. With index 0 the target is 0, so the comparison is scroll.value <= -0.5.
    val target = linearTraversalOffset(0) ?: return true
    return scroll.value <= target - 0.5f
}

private fun linearTraversalOffset(index: Int): Float? =
    if (index == 0) 0f else null

@Composable
private fun mutedLine(text: String) {
    NText(text, fontSize = 12, color = NotesTheme.palette.sec, lineHeight = 17f)
}

@Composable
private fun eventKindLabel(kind: String): String = when (kind) {
    "note" -> tr("Nota", "Note")
    "call" -> tr("Llamada", "Call")
    "email" -> tr("Correo", "Email")
    "task" -> tr("Tarea", "Task")
    "meeting" -> tr("Reunión", "Meeting")
    else -> tr("Evento", "Event")
}

@Composable
private fun eventDate(value: Long?): String = value?.let {
    // The date uses the device's locale date format for the given epoch millis.
    DateFormat.getDateFormat(LocalContext.current).format(it)
} ?: tr("Sin fecha", "No date")

@Composable
private fun eventDateTime(value: Long?): String = value?.let {
    "${eventDate(it)} · ${DateFormat.getTimeFormat(LocalContext.current).format(it)}"
} ?: eventDate(value)

@Composable
private fun fileSize(value: Long?): String = when {
    value == null -> tr("Sin tamaño", "No size")
    // Integer division truncates, so 1536 bytes shows "1 KB" and 3145728 bytes shows "3.0 MB".
    value < 1024 -> "$value B"
    value < 1024 * 1024 -> "${value / 1024} KB"
    else -> "%.1f MB".format(value / 1024.0 / 1024.0)
}

@Composable
private fun shortDate(value: String): String =
    value.take(10).takeIf { it.isNotBlank() }?.chronologyLabel { DateFormat.format("MMM d", it).toString() }
        ?: value

/**
 * Parsers are tried in order: a UTC instant, then an offset date-time, then the leading ten
 * characters as a local day at midnight in the device zone. The result is null only when all three
 * fail.
 */
private fun String.chronologyLabel(format: (Long) -> String): String? = runCatching {
    format(Instant.parse(this).toEpochMilli())
}.recoverCatching {
    format(OffsetDateTime.parse(this).toInstant().toEpochMilli())
}.getOrNull() ?: runCatching {
    format(LocalDate.parse(take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
}.getOrNull()

/**
 * The millis are converted in the device zone, so the same instant can give a different ISO day on
 * devices in other zones.
 */
private fun Long.toDatabaseDay(): String =
    Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate().toString()

private fun String.toStartOfDay(): Long? = runCatching {
    LocalDate.parse(take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}.getOrNull()

/**
 * Text with an explicit offset keeps it. Text that only parses as an Instant is placed at UTC, and
 * anything else gives null.
 */
private fun String.asDateTime(): OffsetDateTime? = runCatching {
    OffsetDateTime.parse(this)
}.getOrElse { runCatching { Instant.parse(this).atOffset(ZoneOffset.UTC) }.getOrNull() }

private fun String.fileUri(): Uri {
    // Blank input, a parse failure or a scheme other than content or file all raise the same
    // "invalid" error.
    val value = trim().ifBlank { error("invalid") }
    return try {
        Uri.parse(value)
    } catch (_: IllegalArgumentException) {
        error("invalid")
    }.takeIf { uri -> uri.scheme in setOf("content", "file") } ?: error("invalid")
}

/*
 * Renders the picker that chooses a flow card's next step from its other open activities. Tapping
 * a row snapshots the card for undo, hands the chosen activity to the actions object as the new
 * next step, and closes the sheet. A create button below starts an empty task draft and switches
 * to the task sheet. Every path works by writing fields on the shared FlowsState, which decides
 * what shows next.
 */
// Next-step picker for a flow card, plus two small helpers: one opens the event sheet for an activity,
// the other sets a float state value.

// Opens the event sheet for the given activity.
private fun openActivityEvent(s: FlowsState, activity: FlowRecord) {
    s.eventId = activity.id
    s.editValue = activity.name
    s.sheet = FlowSheet.Event
}

internal fun setChecklistProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

@Composable
fun FlowNextStep(model: FlowsModel, s: FlowsState, a: FlowActions, card: FlowRecord) {
    val p = LocalNotesPalette.current
    val current = card.text("nextStepTaskId")
    // Planned activities other than the card's current next step
    val activities = model.activities(card).distinctBy { it.activityRef }.filter {
        it.text("status") !in setOf("completed", "done", "canceled") &&
            it.text("deletedAt").isBlank() &&
            it.id != current &&
            it.activityRef != current
    }
    // The empty message only replaces the rows; the create button below still renders.
    if (activities.isEmpty()) FlowEmpty(tr("No hay otras actividades planeadas en esta tarjeta.", "There are no other planned activities on this card."))
    activities.forEach { activity ->
        val pick = remember(s, card, a, activity) {
            {
                // The undo snapshot is taken before nextStep changes the card, so it holds the
                // prior state.
                s.markUndo(listOf(card))
                a.nextStep(card, activity)
                s.sheet = FlowSheet.None
            }
        }
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = pick).padding(horizontal = 20.dp, vertical = 8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            Symbol("event_upcoming", 20, p.warn)
            Column(Modifier.weight(1f)) {
                NText(activity.name, 14)
                NText(flowDueLabel(activity.text("dueAt"), model.now), 12, p.ter)
            }
        }
    }
    val createLabel = tr("Crear actividad", "Create activity")
    val create = remember(s) {
        {
            // The draft is reset to an empty JSON object so the task sheet opens blank.
            s.draft = "{}"
            s.sheet = FlowSheet.Task
        }
    }
    PrimaryButton(createLabel, "add", create, Modifier.padding(16.dp).fillMaxWidth(), 48)
}

/*
 * A private helper whose Nothing return type lets a throw stand in expressions.
 */
// Throws the given throwable unchanged, with its type taken from the caller.
private inline fun <T : Throwable> rethrow(thrown: Throwable): Nothing {
    // T is not reified, so this cast is unchecked and never fails.
    throw thrown as T
}
