/*
 * Chooses which meeting-room bottom sheet to show from the model's current sheet value and wires
 * each one to a single RoomAct callback. MeetingRoomSheets dispatches to the specific sheets,
 * while the private RoomSheet helper wraps HalfSheet so that closing the sheet reports through
 * onAct. Only one sheet is drawn at a time, since model.sheet holds a single value.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.R
import com.alrerix.android.ui.ActionList
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.DestinationRow
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.L
import com.alrerix.android.ui.LibraryAction
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NeuralTokens
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.OptionRow
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.SegmentedControl
import com.alrerix.android.ui.SheetSearch
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.TRANSLATE_LANGUAGES
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et
import com.alrerix.android.ui.languageName
import com.alrerix.android.ui.spokenLanguages
import com.alrerix.android.ui.t

const val BE_RIGHT_BACK = "Be right back"

@Composable
fun MeetingRoomSheets(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
  // NONE draws nothing; MORE and MORE_RECORDING both open MoreSheet, and LANGUAGE and TARGET share
  // LanguageSheet, differing only in the target flag.
  when (model.sheet) {
    RoomSheet.NONE -> Unit
    RoomSheet.MORE, RoomSheet.MORE_RECORDING -> MoreSheet(model, act)
    RoomSheet.REACT -> ReactSheet(model, act)
    RoomSheet.OUTPUT -> OutputSheet(model, act)
    RoomSheet.FINISH -> FinishSheet(model, act)
    RoomSheet.OUT -> OutSheet(model, act)
    RoomSheet.CONFIRM_RELOAD -> {
      // The reload copy must carry at least two actions: index 1 labels the way back and index 0
      // the reload button, with RoomAct.Reload as the sheet's action.
      val copy = roomNoticeCopy(RoomNotice.CONF_RECARGAR, model.platform)
      ConfirmSheet(
        name = "confirm-reload", icon = "refresh", title = copy.title, body = copy.body ?: "",
        back = copy.actions[1], confirm = copy.actions[0],
        act = act, action = RoomAct.Reload,
      )
    }
    // All text comes from et as Spanish and English pairs, and this is the only sheet here that
    // sets calm.
    RoomSheet.CONFIRM_LEAVE -> ConfirmSheet(
      name = "confirm-leave", icon = null, title = et("¿Salir de la reunión?", "Leave the meeting?"),
      body = et("Tu nota ya tiene lo grabado.", "Your note already has what was recorded."),
      back = et("Seguir aquí", "Stay here"), confirm = et("Salir", "Leave"),
      act = act, action = RoomAct.Leave, danger = true,
    )
    RoomSheet.LANGUAGE -> LanguageSheet(model, act, target = false)
    RoomSheet.TARGET -> LanguageSheet(model, act, target = true)
    RoomSheet.DESTINATION -> DestinationSheet(model, act)
  }
}

/** Where the call's audio plays: one row per output the phone offers now, the current one checked. */
@Composable
private fun OutputSheet(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
  RoomSheet("output", et("Salida de audio", "Audio output"), act) {
    AudioOutput.entries.filter { it in model.outputs }.forEach { output ->
      DestinationRow(
        label = when (output) {
          AudioOutput.SPEAKER -> et("Altavoz", "Phone speaker")
          AudioOutput.EARPIECE -> et("Auricular", "Earpiece")
          AudioOutput.BLUETOOTH -> "Bluetooth"
        },
        icon = when (output) {
          AudioOutput.SPEAKER -> "volume_up"
          AudioOutput.EARPIECE -> "phone_in_talk"
          AudioOutput.BLUETOOTH -> "bluetooth"
        },
        selected = output == model.output,
        testTag = "meeting-output-${output.name.lowercase()}",
        onClick = { act(RoomAct.Output(output)) },
      )
    }
  }
}

/** The finish choices: leave the meeting, stop only the recording, or end it for everyone. */
@Composable
private fun FinishSheet(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
  val palette = LocalNotesPalette.current
  val isShort = shortScreen()
  RoomSheet("finish", et("Terminar", "Finish"), act) {
    finishSheetContent(isShort, palette, act, model)
  }
}

// True when the screen is shorter than 720dp.
@Composable
private fun shortScreen(): Boolean = LocalConfiguration.current.screenHeightDp < 720

// Shared half sheet for the meeting room; `roomy` picks the larger layout.
@Composable
@Suppress("LongParameterList")
private fun RoomSheet(
  name: String,
  title: String,
  onAct: (RoomAct) -> Unit,
  back: Boolean = false,
  close: Boolean = true,
  // When false, the outside dismissal does nothing.
  outside: Boolean = true,
  header: (@Composable () -> Unit)? = null,
  footer: (@Composable () -> Unit)? = null,
  // Sent through onAct when the sheet is dismissed.
  act: RoomAct = RoomAct.CloseSheet,
  roomy: Boolean = false,
  body: @Composable ColumnScope.() -> Unit,
) {
  // Keyed on onAct and act, so the same lambda is reused across recompositions until either
  // changes; it sends act, which is CloseSheet by default.
  val dismiss = remember(onAct, act) { { onAct(act) } }
  // With outside false, HalfSheet's onClose gets a remembered no-op, while the second HalfSheet
  // argument still receives dismiss.
  val onOutside: () -> Unit = if (outside) dismiss else remember { {} }
  HalfSheet(
    title,
    dismiss,
    onClose = onOutside,
    curved = roomy,
  ) {
    // Header, body and footer are composed in that order, and a null header or footer adds
    // nothing.
    header?.invoke()
    body()
    footer?.invoke()
  }
}

/*
 * Builds the body of a meeting room sheet as a composable lambda for the caller's column, instead
 * of composing it directly. The header comes first, then a scrollable content area, then the
 * footer. The scroll area and its fade overlay share one ScrollState, so the fade tracks the
 * content's scroll position.
 */
// Body of a room sheet: a custom header or a titled head, the scrolling content with its
// bottom fade, and an optional footer below the scroll area.
private fun roomSheetContent(
    sheetKey: String,
    headerContent: (@Composable () -> Unit)?,
    title: String?,
    showMore: Boolean,
    onAction: (RoomAct) -> Unit,
    showClose: Boolean,
    onClose: (() -> Unit)?,
    footer: (@Composable () -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
): @Composable ColumnScope.() -> Unit =
    {
        Column(Modifier.testTag("meeting-sheet-$sheetKey")) {
            // A custom header wins over the title; when both are null, no head is drawn.
            if (headerContent != null) {
                headerContent()
            } else if (title != null) {
                SheetHead(
                    title = title,
                    onBack = if (showMore) remember(onAction) {
                        { onAction(RoomAct.Open(RoomSheet.MORE)) }
                    } else {
                        null
                    },
                    onClose = if (showClose) onClose else null
                )
            }
            // The scroll state is created here so the scrolling Column and ScrollFade read the
            // same position.
            val scroll = rememberScrollState()
            // With weight(1f, fill = false), the box gets the height left over after the
            // unweighted header and footer are measured, and it may be shorter when content is
            // small. This keeps the footer on screen while long content scrolls.
            Box(Modifier.weight(1f, fill = false)) {
                Column(
                    modifier = Modifier.verticalScroll(scroll),
                    content = content
                )
                // ScrollFade is placed after the Column in the Box, so it draws on top of the
                // content's bottom edge.
                ScrollFade(scroll)
            }
            // The footer sits outside the scrolling Box, so it stays fixed below the content.
            footer?.invoke()
        }
    }

/** Bottom fade revealed only while content overflows. */
@Composable
private fun BoxScope.ScrollFade(scroll: ScrollState) {
    val palette = LocalNotesPalette.current
    // canScrollForward is false when the content fits or is scrolled to the end, so the fade then
    // disappears.
    if (scroll.canScrollForward) {
        // The gradient runs from a fully transparent copy of the raised colour to the opaque
        // colour, so content fades into the sheet background.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(WaTokens.Space.s24)
                .background(
                    Brush.verticalGradient(
                        listOf(palette.raised.copy(alpha = 0f), palette.raised)
                    )
                )
                .testTag("meeting-sheet-more-below")
        )
    }
}

/*
 * Draws the header and footer rows that frame meeting sheets. Both take colors from
 * LocalNotesPalette and spacing from WaTokens. They hold no state, and each button or slot is
 * driven only by the arguments its caller passes.
 */
// Header row of a meeting sheet: optional back button, title marked as heading, optional close button.
@Composable
private fun SheetHead(title: String, onBack: (() -> Unit)?, onClose: (() -> Unit)?) {
    val palette = LocalNotesPalette.current
    // Start padding is S8 when a back icon fills the leading slot and S20 when the title starts
    // the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = if (onBack != null) WaTokens.Space.S8 else WaTokens.Space.S20, end = WaTokens.Space.S8, top = WaTokens.Space.S2, bottom = WaTokens.Space.S4),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null callback means the button is never composed, so the row holds only the title.
        if (onBack != null) TouchIcon("arrow_back", t(L.Back), tint = palette.text, onClick = onBack)
        // Weight 1f gives the title all the leftover width, which keeps the close icon at the end.
        // Heading semantics let screen readers jump to it.
        NText(title, fontSize = 20, color = palette.text, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(vertical = WaTokens.Space.S8).semantics { heading() })
        // The test tag lets UI tests find the close button.
        if (onClose != null) TouchIcon("close", t(L.Close), modifier = Modifier.testTag("meeting-sheet-close"), tint = palette.text, onClick = onClose)
    }
}

// Footer row of a meeting sheet: optional divider, then start content and end content pushed apart.
@Composable
private fun SheetFoot(divider: Boolean = true, start: @Composable () -> Unit, end: @Composable () -> Unit) {
    val palette = LocalNotesPalette.current
    // The divider sits above the row, not inside it, so passing false removes the line and leaves
    // the row's padding as it is.
    if (divider) HorizontalDivider(thickness = 1.dp, color = palette.edge)
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = WaTokens.Space.S8, end = WaTokens.Space.S20, top = WaTokens.Space.S8),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        start()
        // The weighted spacer takes up the free width, so end() is pushed to the far edge even
        // though the arrangement is Start.
        Spacer(Modifier.weight(1f))
        end()
    }
}

/*
 * Picks which in-room sheet to show from the model's current sheet and builds the "More" sheet.
 * MeetingRoomSheets switches on model.sheet. MoreSheet either shows the recording options alone or a
 * two-tab sheet. The selected tab comes from model.sheet, and every tab change goes back through
 * act as RoomAct.Open, so the model, not local UI state, owns the selection. LinkButton is a
 * private text button drawn in an accent or muted style.
 */
/**
 * Button is at least the touch-target height and has button semantics; accent switches both colour
 * and font weight.
 */
@Composable
private fun LinkButton(label: String, accent: Boolean, modifier: Modifier = Modifier, description: String? = null, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    Box(
        modifier =
            modifier
                .heightIn(min = WaTokens.Height.touchTarget)
                .clip(Radius.control)
                .clickable(onClick = onClick)
                .semantics {
                    role = Role.Button
                    // With a description, the spoken text is label and description joined by a
                    // period, e.g. "Copy" and "Transcript" give "Copy. Transcript".
                    description?.let { contentDescription = "$label. $it" }
                }
                .padding(horizontal = WaTokens.Space.s12),
        contentAlignment = Alignment.Center,
    ) {
        NText(
            label,
            style = 14,
            color = if (accent) p.primary else p.ter,
            weight = if (accent) androidx.compose.ui.text.font.FontWeight.SemiBold else androidx.compose.ui.text.font.FontWeight.Medium,
        )
    }

}

@Composable
private fun MoreSheet(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
    val p = LocalNotesPalette.current
    if (model.stage != RoomStage.INSIDE && model.stage != RoomStage.NOT_RECORDING) {
        // Outside these stages only the recording options are offered, without tabs.
        RoomSheet(
            "more-tabs",
            et("Grabación", "Recording"),
            act,
            body = { RecordingOptions(model, act) },
        )
        // Returning here skips the tab row and the MeetingOptions branch entirely.
        return
    }
    // The selected tab is recomputed from the model on each recomposition, so opening
    // MORE_RECORDING directly lands on the Recording tab.
    val recording = model.sheet == RoomSheet.MORE_RECORDING
    val tabs = listOf(et("Reunión", "Meeting"), et("Grabación", "Recording"))
    RoomSheet(
        "more-tabs",
        et("Más", "More"),
        act,
        header = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = WaTokens.Space.s16, end = WaTokens.Space.s8, top = WaTokens.Space.s2, bottom = WaTokens.Space.s6),
                horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Index 1 maps to MORE_RECORDING and index 0 to MORE. Selecting a tab dispatches
                // Open, and this composable then recomposes with the new tab.
                SegmentedControl(
                    tabs,
                    selected = if (recording) 1 else 0,
                    onSelect = { act(RoomAct.Open(if (it == 1) RoomSheet.MORE_RECORDING else RoomSheet.MORE)) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("meeting-more-tabs"),
                    height = 48,
                    spacing = 14,
                )
                // The close icon sits beside the tabs in the trailing row and dispatches
                // RoomAct.CloseSheet.
                TouchIcon("close", t(L.Close), Modifier.testTag("meeting-sheet-close"), onClick = { act(RoomAct.CloseSheet) }, tint = p.text)
            }
        },
        body = {
            if (recording) {
                RecordingOptions(model, act)
            } else {
                MeetingList(model, act)
            }
        },
    )
}

/*
 * Builds the body of the meeting "more" sheet: while recording it shows the recording options,
 * otherwise a list of meeting option rows. Each row is a LibraryAction whose click sends a RoomAct
 * through onAct, so the sheet only reads MeetingRoomModel and changes no state itself. Rows for
 * optional controls appear only when model.controls includes them, while captions and audio output
 * always show. A row's trailing text reflects model state, such as the unread chat count, whether
 * captions are on, and the chosen audio output.
 */
// Content of the "more" sheet: recording options while recording, otherwise the meeting options.
@Composable
private fun ColumnScope.MeetingSheets(
    recording: Boolean,
    model: MeetingRoomModel,
    onAct: (RoomAct) -> Unit,
) {
    if (recording) RecordingOptions(model, onAct) else MeetingList(model, onAct)
}

/**
 * Lists meeting options in a fixed order: chat, people, react, raise hand, captions, switch
 * camera, audio output. Rows whose control is missing from model.controls are skipped and leave no
 * gap.
 */
@Composable
private fun MeetingList(
    model: MeetingRoomModel,
    onAct: (RoomAct) -> Unit,
) {
    // Drives both the chat toggle and the unread hint. With the chat panel open, a tap sends
    // Panel(null) to close it and the trailing text is blank. With 3 unread and the panel closed,
    // the trailing text has 3 in place of {0}.
    val chatPanelOpen = model.panel == PageControl.CHAT
    // The when is used as a value, so it must cover every AudioOutput, and any new output needs a
    // label here.
    val outputLabel = when (model.output) {
        AudioOutput.SPEAKER -> et("Altavoz", "Phone speaker")
        AudioOutput.EARPIECE -> et("Auricular", "Earpiece")
        // This label is the same in both languages, so it is not passed through et.
        AudioOutput.BLUETOOTH -> "Bluetooth"
    }
    // Each entry: the action, its trailing text and a test-tag suffix; entries for absent controls are dropped.
    val tiles = listOfNotNull(
        Triple(
            LibraryAction(
                icon = "chat_bubble",
                label = et("Chat", "Chat"),
                click = remember(onAct, chatPanelOpen) { { onAct(RoomAct.Panel(if (chatPanelOpen) null else PageControl.CHAT)) } },
            ),
            if (model.chatUnread > 0 && !chatPanelOpen)
                et("{0} sin leer", "{0} unread", model.chatUnread) else "",
            "panel-chat",
        ).takeIf { PageControl.CHAT in model.controls },
        Triple(
            LibraryAction(
                icon = "group",
                label = et("Personas", "People"),
                click = remember(onAct, model) {
                    { onAct(RoomAct.Panel(if (model.panel == PageControl.PARTICIPANTS) null else PageControl.PARTICIPANTS)) }
                },
            ),
            "",
            "panel-people",
        ).takeIf { PageControl.PARTICIPANTS in model.controls },
        Triple(
            LibraryAction(
                icon = "add_reaction",
                label = et("Reaccionar", "React"),
                click = remember(onAct) { { onAct(RoomAct.Open(RoomSheet.REACT)) } },
            ),
            "",
            "react",
        ).takeIf { PageControl.REACTIONS in model.controls },
        Triple(
            LibraryAction(
                icon = "back_hand",
                label = et("Levantar la mano", "Raise hand"),
                click = remember(onAct) { { onAct(RoomAct.Tap(PageControl.RAISE_HAND)) } },
            ),
            "",
            "raise-hand",
        ).takeIf { PageControl.RAISE_HAND in model.controls },
        Triple(
            LibraryAction(
                icon = "closed_caption",
                label = et("Subtítulos", "Captions"),
                click = remember(onAct) { { onAct(RoomAct.ToggleCaptions) } },
            ),
            if (model.captions) et("Sí", "Yes") else et("No", "No"),
            "captions",
        ),
        Triple(
            LibraryAction(
                icon = "cameraswitch",
                label = et("Cambiar cámara", "Switch camera"),
                click = remember(onAct) { { onAct(RoomAct.Tap(PageControl.SWITCH_CAMERA)) } },
            ),
            "",
            "switch-camera",
        ).takeIf { PageControl.SWITCH_CAMERA in model.controls },
        Triple(
            LibraryAction(
                icon = "volume_up",
                label = et("Salida de audio", "Audio output"),
                click = remember(onAct) { { onAct(RoomAct.Open(RoomSheet.OUTPUT)) } },
            ),
            outputLabel,
            "audio-output",
        ),
    )
    // Rows stack from the top at full width, and the bottom padding keeps the last row off the
    // sheet edge.
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(bottom = WaTokens.Space.S8),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each Triple is split into action, trailing text and tag. The tag gets the prefix
        // "meeting-more-", so the chat row's test tag is "meeting-more-panel-chat".
        tiles.forEach { (action, trailing, tag) ->
            OptionRow(action, trailing = trailing, testTag = "meeting-more-$tag")
        }
    }
}

/*
 * Builds the Compose content for a meeting room's options: a list of option rows with their
 * current values, a few action rows, and a sheet for choosing where the meeting is saved. Both
 * composables read their state from model.options and never change it themselves. Every tap is
 * reported as a RoomAct through the onAct callback, which the caller handles.
 */
/** A choice offered in the destination sheet. */
private data class DestinationChoice(
    val value: String,
    val label: String,
)

/**
 * An empty value stands for a new note. It also matches a blank options.destination, so "Nota
 * nueva" shows as selected by default.
 */
private val DESTINATIONS = listOf(
    DestinationChoice("", "Nota nueva"),
    DestinationChoice("notes", "Nota existente"),
)

/** The recording options: save destination, language, target language and summary rows,
 *  followed by the note, recording notice and reload actions.
 */
@Composable
private fun RecordingOptions(model: MeetingRoomModel, onAct: (RoomAct) -> Unit) {
    val options = model.options
    val yes = et("Sí", "Yes")
    val no = et("No", "No")

    // Each row carries its action, the shown value and the option key it reports.
    fun row(icon: String, label: String, value: String, key: String) = Triple(
        LibraryAction(
            icon = icon,
            click = { onAct(RoomAct.Option(key)) },
            label = label,
        ),
        value,
        key,
    )

    /**
     * Blank or null option values are given readable defaults. A blank destination shows "New
     * note", a blank language shows "Detect", a null target shows the localized "No", and summary
     * shows Yes or No.
     */
    val rows = listOf(
        row("download", et("Guardar en", "Save to"), options.destination.ifBlank { et("Nota nueva", "New note") }, "destination"),
        row("language", et("Idioma", "Language"), options.language.ifBlank { et("Detectar", "Detect") }, "language"),
        row("translate", et("Idioma destino", "Target language"), options.target ?: no, "target"),
        row("summarize", et("Agregar resumen", "Add summary"), if (options.summary) yes else no, "summary"),
    )
    val palette = LocalNotesPalette.current

    Column(modifier = Modifier.fillMaxWidth()) {
        // Each Triple is destructured here. A divider goes before every row except the first, so
        // four rows get three dividers. The key also builds the test tag, for example
        // "meeting-option-summary".
        rows.forEachIndexed { index, (action, value, key) ->
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = WaTokens.Space.s20),
                    thickness = 1.dp,
                    color = palette.edge,
                )
            }
            OptionRow(
                row = action,
                value = value,
                leading = true,
                testTag = "meeting-option-$key",
            )
        }
        // Hint placed under the option rows, right after the summary row.
        NText(
            text = et("El resumen se aplica al terminar.", "The summary applies when you finish."),
            size = 12,
            tone = palette.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                top = WaTokens.Space.s4,
                end = WaTokens.Space.s20,
                bottom = WaTokens.Space.s8,
            ),
        )
        // Separates the four valued option rows from the action rows below, which show no value.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = WaTokens.Space.s20),
            thickness = 1.dp,
            color = palette.edge,
        )
        OptionRow(
            row = LibraryAction(
                icon = "description",
                label = et("Ir a mi nota", "Go to my note"),
                click = { onAct(RoomAct.GoToNote) },
            ),
            testTag = "meeting-option-note",
        )
        OptionRow(
            row = LibraryAction(
                icon = "campaign",
                label = et("Copiar aviso de grabación", "Copy recording notice"),
                click = { onAct(RoomAct.CopyWarning) },
            ),
            testTag = "meeting-option-copy-warning",
        )
        // Reload does not run directly. It opens the CONFIRM_RELOAD sheet, so the user must
        // confirm first.
        OptionRow(
            row = LibraryAction(
                icon = "refresh",
                label = et("Recargar la página", "Reload the page"),
                click = { onAct(RoomAct.Open(RoomSheet.CONFIRM_RELOAD)) },
            ),
            testTag = "meeting-option-reload",
        )
    }
}

/** Sheet for choosing where the meeting is saved. */
@Composable
private fun DestinationSheet(model: MeetingRoomModel, onAct: (RoomAct) -> Unit) {
    val options = model.options
    // The sheet's rows and hint are passed as the trailing content lambda.
    RoomSheet("destination", et("Guardar en", "Save to"), onAct) {
        // The fixed note, or a new note and the folders, each reported as SetFolder.
        DestinationSheetContent(options, onAct)
        // Footer text shown below the destination choices, using the palette's ter tone.
        NText(
            text = et("Dónde se guarda la transcripción cuando termines.", "Where the transcript is saved when you finish."),
            size = 12,
            tone = LocalNotesPalette.current.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                top = WaTokens.Space.s4,
                end = WaTokens.Space.s20,
            ),
        )
    }
}

/*
 * Builds the bodies of the meeting room's bottom sheets: where the transcript is written, the
 * spoken and target language, and reactions. Each sheet function reads the MeetingRoomModel, opens
 * a RoomSheet with an id and title, and hands a ColumnScope content function to it. Every tap is
 * turned into a RoomAct and sent through the single act callback, so these sheets never change
 * room state themselves. The only local state is the language filter text, and every visible text
 * is passed to et as a Spanish and English pair.
 */
// Body of the destination sheet: the fixed note, or a new note and the folders.
@Composable
private fun ColumnScope.DestinationSheetContent(
    options: RoomOptions,
    act: (RoomAct) -> Unit,
) {
    // A fixed note shows only that note, already selected, and no folders; tapping it just sends
    // CloseSheet, so the destination cannot be changed from here.
    if (options.noteFixed) {
        // ifBlank also catches a destination of only spaces, which falls back to the generic
        // label.
        val title = options.destination.ifBlank { et("Esta nota", "This note") }
        DestinationRow(
            label = title,
            icon = "edit_note",
            selected = true,
            testTag = "meeting-destination-note",
            onClick = { act(RoomAct.CloseSheet) },
        )
        NText(
            text = et(
                "Esta reunión ya escribe en su nota. Lo nuevo se agrega al final.",
                "This meeting already writes in its note. What is new goes at the end.",
            ),
            sizeSp = 13,
            color = LocalNotesPalette.current.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                end = WaTokens.Space.s20,
                bottom = WaTokens.Space.s8,
            ),
        )
    } else {
        // "New note" counts as selected exactly when folderCode is null, and tapping it sends
        // SetFolder(null) to clear any folder choice.
        DestinationRow(
            label = et("Nota nueva", "New note"),
            icon = "note_add",
            selected = options.folderCode == null,
            testTag = "meeting-destination-new",
            onClick = { act(RoomAct.SetFolder(null)) },
        )
        // Each folder pair is split into code and name; a row is selected only when its code
        // equals folderCode, and the code also builds the row's test tag.
        options.folders.forEach { (code, name) ->
            DestinationRow(
                label = name,
                selected = code == options.folderCode,
                testTag = "meeting-destination-$code",
                onClick = { act(RoomAct.SetFolder(code)) },
            )
        }
    }
}

// Spoken language (one pick) and its optional target (No translate included).
@Composable
private fun LanguageSheet(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    target: Boolean,
) {
    // The same sheet serves two settings, so current reads targetCode or languageCode depending on
    // the mode.
    val current = if (target) model.options.targetCode else model.options.languageCode
    // This is the label of the null choice: for the target it means no translation, for the spoken
    // language it means detection.
    val noneLabel = if (target) et("No traducir", "Do not translate") else et("Detectar", "Detect")
    // The lambda is keyed on target, so it is rebuilt only when the mode changes; it maps a code,
    // or null, to SetTarget or SetLanguage.
    val pick = remember(target) {
        { code: String? ->
            when {
                target -> RoomAct.SetTarget(code)
                else -> RoomAct.SetLanguage(code)
            }
        }
    }
    // Saveable filter text; never carried into the act.
    var languageQuery by rememberSaveable { mutableStateOf("") }
    // Distinct ids keep the target sheet and the spoken-language sheet apart.
    RoomSheet(
        name = if (target) "target" else "language",
        title = if (target) {
            et("Idioma destino", "Target language")
        } else {
            et("Idioma", "Language")
        },
        onAct = act,
    ) {
        // The trailing lambda writes each edit back into languageQuery, which recomposes the sheet
        // with the filtered list.
        LanguageSheetContent(target, noneLabel, current, act, pick, languageQuery) {
            languageQuery = it
        }
    }
}

// Body of the language sheet. The query is UI-only: it never enters `RoomAct`.
@Composable
private fun ColumnScope.LanguageSheetContent(
    target: Boolean,
    noneLabel: String,
    current: String?,
    act: (RoomAct) -> Unit,
    pick: (String?) -> RoomAct,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // Only the spoken-language list can be filtered.
    if (!target) {
        // Typing here only changes the query, and the list below is rebuilt from it through
        // spokenLanguages.
        SheetSearch(
            query = query,
            onQueryChange = onQueryChange,
            placeholder = stringResource(R.string.cui_search_language),
            modifier = Modifier
                .padding(horizontal = WaTokens.Space.s16, vertical = WaTokens.Space.s8)
                .fillMaxWidth()
                .testTag("meeting-language-search"),
        )
    }
    // The null choice is always prepended and is never filtered out; in target mode, for example,
    // the list is null to "Do not translate" followed by each TRANSLATE_LANGUAGES code paired with
    // its languageName.
    val options = listOf<Pair<String?, String>>(null to noneLabel) + if (target) {
        TRANSLATE_LANGUAGES.map { it.first to languageName(it.first) }
    } else {
        spokenLanguages(query)
    }
    // Every row passes selected = true, so the current choice is marked only by the "check" icon
    // in place of "language"; a null code becomes "none" in the test tag.
    options.forEach { (code, label) ->
        OptionRow(
            action = LibraryAction(
                icon = if (code == current) "check" else "language",
                label = label,
                click = { act(pick(code)) },
            ),
            selected = true,
            testTag = "meeting-language-${code ?: "none"}",
        )
    }
    // The credit notice appears only in target mode, under the list.
    if (target) {
        NText(
            text = et(
                "Traducir usa más créditos por minuto.",
                "Translating uses more credits per minute.",
            ),
            sizeSp = 12,
            color = LocalNotesPalette.current.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                end = WaTokens.Space.s20,
                top = WaTokens.Space.s4,
                bottom = WaTokens.Space.s8,
            ),
        )
    }
}

/**
 * Shows the reactions: Meet's nine in a square grid, any other platform's six with the chips.
 */
@Composable
private fun ReactSheet(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // This flag is true only for MEET, whatever its name suggests.
    val inAlrerix = model.platform == MeetingPlatform.MEET
    RoomSheet("react", et("Reaccionar", "React"), act, true) {
        ReactSheetContent(palette, inAlrerix, act)
    }
}

/*
 * Builds the body of a meeting reaction sheet: a grid of emoji reaction buttons, an optional row
 * of labelled chips, a divider, and an action list. Every tap goes out through onRoomAct.
 * Reactions and chips send RoomAct.React with their emoji or text, and raise hand sends
 * RoomAct.Tap. The isSquare flag picks the variant: true gives the nine-emoji list with only raise
 * hand, and false gives six emojis plus the chips and "Be right back". It is an extension on
 * ColumnScope, so the caller's Column stacks these pieces top to bottom.
 */
/**
 * Six entries, so with rows of six the non-square grid is exactly one full row.
 */
private val ZOOM_REACTIONS = listOf("👏", "👍", "😂", "😮", "❤️", "🎉")
/**
 * Nine entries, so the square grid is one row of six and one row of three.
 */
private val MEET_REACTIONS = listOf("💖", "👍", "🎉", "👏", "😂", "😮", "😢", "🤔", "👎")

@Composable
private fun ColumnScope.ReactSheetContent(
  palette: NotesPalette,
  isSquare: Boolean,
  onRoomAct: (RoomAct) -> Unit,
) {
  // isSquare picks the list here and also decides below whether the chips and "Be right back"
  // appear.
  val list = if (isSquare) MEET_REACTIONS else ZOOM_REACTIONS
  Column(modifier = Modifier.padding(horizontal = WaTokens.Space.s12)) {
    // Filas de 6; la última se completa con huecos del mismo ancho.
    list.chunked(6).forEachIndexed { rowIndex, chunk ->
      Row(modifier = Modifier.fillMaxWidth()) {
        // The first cell of the first row carries the "meeting-sheet-main" tag instead of its
        // "meeting-react-" tag, so tests reach that emoji under the sheet's main tag.
        chunk.forEachIndexed { i, e ->
          val desc = et("Reacción {0}", "Reaction {0}", e)
          Box(
            modifier = Modifier
              .weight(1f)
              .height(WaTokens.Height.touchTarget)
              .clip(Radius.pill)
              .clickable { onRoomAct(RoomAct.React(e)) }
              .semantics { contentDescription = desc; role = Role.Button }
              .testTag(if (rowIndex == 0 && i == 0) "meeting-sheet-main" else "meeting-react-$e"),
            contentAlignment = Alignment.Center,
          ) {
            // Solo el botón trae semántica.
            Text(
              text = e,
              modifier = Modifier.clearAndSetSemantics { },
              fontSize = with(LocalDensity.current) { 26.dp.toSp() },
            )
          }
        }
        // Pads a short row with equal-weight spacers so every cell stays one sixth wide. For the
        // nine-emoji list the second row gets 6 - 3 = 3 spacers; a full row gets none.
        repeat(6 - chunk.size) {
          Spacer(Modifier.weight(1f))
        }
      }
    }
  }

  // Square meetings skip the chips entirely.
  if (!isSquare) {
    FlowRow(
      modifier = Modifier
        .fillMaxWidth()
        .padding(
          start = WaTokens.Space.s20,
          end = WaTokens.Space.s20,
          top = WaTokens.Space.s8,
          bottom = WaTokens.Space.s8,
        ),
      horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
      verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
    ) {
      // Cada botón toma su ancho real y pasa a la fila siguiente si no cabe.
      listOf(
        "✅" to et("Sí", "Yes"),
        "❌" to et("No", "No"),
        "⏪" to et("Más lento", "Slower"),
        "⏩" to et("Más rápido", "Faster"),
        "☕" to et("Pausa", "Break"),
      ).forEach { (emoji, label) ->
        androidx.compose.foundation.layout.Row(
          modifier = Modifier
            .heightIn(min = WaTokens.Height.touchTarget)
            .clickable { onRoomAct(RoomAct.React(emoji)) }
            .semantics(mergeDescendants = true) { role = Role.Button; contentDescription = label },
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The outer Row keeps the touch-target minimum height and receives the clicks, while
          // this inner Row draws the visible chip, at least 34.dp tall, with border and raised
          // background.
          androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
              .heightIn(min = 34.dp)
              .clip(Radius.row)
              .border(1.dp, palette.edge, Radius.row)
              .background(palette.raised)
              .padding(horizontal = 10.dp),
          ) {
            // Plain Text, unlike the grid, so the outer Row's merged semantics can include the
            // emoji.
            Text(text = emoji, fontSize = 13.sp)
            NText(label, 13, palette.sec, FontWeight.Medium)
          }
        }
      }
    }
  }

  HorizontalDivider(
    modifier = Modifier.padding(horizontal = WaTokens.Space.s20),
    thickness = 1.dp,
    color = palette.edge,
  )
  // Each inner list is one group of actions. In the square case the second element is null and
  // listOfNotNull drops it, leaving only the raise-hand group.
  ActionList(
    listOfNotNull(
      listOf(
        LibraryAction(
          icon = "back_hand",
          click = { onRoomAct(RoomAct.Tap(PageControl.RAISE_HAND)) },
          label = et("Levantar la mano", "Raise hand"),
          detail = et("La ve toda la reunión", "The whole meeting sees it"),
        ),
      ),
      if (!isSquare) {
        listOf(
          LibraryAction(
            icon = "schedule",
            click = { onRoomAct(RoomAct.React("Be right back")) },
            label = et("Vuelvo enseguida", "Be right back"),
          ),
        )
      } else null,
    ),
  )
}

/*
 * Builds the Compose content for two meeting bottom sheets: the list of finish choices and the
 * sheet shown after leaving a meeting. Both read state from MeetingRoomModel and report taps only
 * by passing a RoomAct to onAct, so the caller decides what each choice does. Every text is given
 * in Spanish and English through et, and a short-screen flag switches the cards to a compact
 * layout.
 */
/**
 * Being a ColumnScope extension, it adds its rows straight into the caller's column, so placement
 * is set by whoever calls it.
 */
@Composable
private fun ColumnScope.finishSheetContent(
    isShort: Boolean,
    palette: NotesPalette,
    onAct: (RoomAct) -> Unit,
    model: MeetingRoomModel,
) {
    // The reassurance line is left out on short screens.
    if (!isShort) {
        NText(
            et(
                "Lo grabado ya está a salvo.",
                "What was recorded is already safe.",
            ),
            14,
            palette.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                end = WaTokens.Space.s20,
                bottom = WaTokens.Space.s12,
            ),
        )
    }
    Column(
        modifier = Modifier
            .padding(horizontal = WaTokens.Space.s16)
            .padding(bottom = WaTokens.Space.s8),
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s12),
    ) {
        // The leave choice is always present and is the only one marked primary. Every card takes
        // compact from isShort, so they all shrink together.
        BigChoice(
            icon = "call_end",
            tile = palette.err,
            ink = BrandInk.white,
            label = et("La reunión", "The meeting"),
            detail = et(
                "Sales de la reunión. El texto queda en tu nota.",
                "You leave the meeting. The text stays in your note.",
            ),
            onClick = { onAct(RoomAct.EndMeeting) },
            tag = "meeting-sheet-main",
            short = isShort,
            filled = true,
        )
        // Shown only while a recording exists. It sends EndRecording, which keeps the user in the
        // meeting.
        if (model.hasRecording) {
            BigChoice(
                icon = "stop_circle",
                tile = palette.tint,
                ink = palette.primary,
                label = et("Solo la grabación", "Only the recording"),
                detail = et(
                    "Sigues en la reunión. Lo de ahora en adelante no se graba.",
                    "You stay in the meeting. From now on nothing is recorded.",
                ),
                onClick = { onAct(RoomAct.EndRecording) },
                tag = "meeting-finish-recording",
                short = isShort,
            )
        }
        // Only the host gets the option to end the meeting for everyone.
        if (model.isHost) {
            // The background is the warn colour at 14% alpha, with full warn for the icon.
            BigChoice(
                icon = "shield_person",
                tile = palette.warn.copy(alpha = 0.14f),
                ink = palette.warn,
                label = et("La reunión para todos", "The meeting for everyone"),
                detail = et(
                    "Eres el anfitrión. Si solo sales, sigue sin ti.",
                    "You are the host. If you only leave, it goes on without you.",
                ),
                onClick = { onAct(RoomAct.EndForAll) },
                tag = "meeting-finish-all",
                short = isShort,
            )
        }
    }
}

// ─── BOTTOM BIEN: fuera de la reunión ───────────────────────────────────────

@Composable
private fun OutSheet(model: MeetingRoomModel, onAct: (RoomAct) -> Unit) {
    val palette = LocalNotesPalette.current
    val isShort = shortScreen()
    val outRoomNotice = model.outReason
    // notice stays null when there is no outReason.
    val notice = outRoomNotice?.let { roomNoticeCopy(it, model.platform) }
    // Integer division drops the milliseconds. For example, 125400 ms gives 125 s, which is mm 2
    // and ss 5, shown as "2 min 5 s". 45000 ms gives mm 0, so only "45 s" is shown.
    val totalSeconds = model.elapsedMs / 1000
    val mm = totalSeconds / 60
    val ss = totalSeconds % 60
    val duracion = if (mm > 0) {
        et("{0} min {1} s", "{0} min {1} s", mm, ss)
    } else {
        et("{0} s", "{0} s", ss)
    }
    val duration = et("Grabaste {0}. Todo está a salvo.", "You recorded {0}. Everything is safe.", duracion)

    // With close and back hidden, leaving the sheet goes through the foot link or dismissal.
    // Dismissal is given SaveAudioOnly, the same act as the audio link.
    RoomSheet(
        name = "out",
        title = outTitle(outRoomNotice, model.platform),
        onAct = onAct,
        close = false,
        back = false,
        footer = if (model.hasRecording) ({
            // The foot exists only when there is a recording to save. Its first slot is left
            // empty.
            SheetFoot(
                divider = false,
                start = {},
                end = {
                    LinkButton(
                        label = et("Guardar solo el audio", "Save only the audio"),
                        accent = false,
                        modifier = Modifier.testTag("meeting-out-audio"),
                        description = et(
                            "Queda en Grabaciones y no usa créditos.",
                            "It stays in Recordings and uses no credits.",
                        ),
                        onClick = { onAct(RoomAct.SaveAudioOnly) },
                    )
                },
            )
        }) else null,
        act = RoomAct.SaveAudioOnly,
        body = { OutSheetContent(notice, duration, palette, isShort, onAct, outRoomNotice) },
    )
}

/*
 * Builds the body and title of the sheet shown once the user is out of a meeting. OutSheetContent
 * shows the notice text, then tappable choices that report a RoomAct through onAct, leaving the
 * response to the caller. outTitle takes the title from roomNoticeCopy for the given notice and
 * platform.
 */
/** Contenido de la hoja de fuera de la reunión: texto del aviso y las decisiones.
 *  Guardar y transcribir siempre está; volver a entrar solo si no te expulsaron. */
@Composable
private fun ColumnScope.OutSheetContent(
    copy: RoomNoticeCopy?,
    digestHint: String?,
    palette: NotesPalette,
    atScreen: Boolean,
    onAct: (RoomAct) -> Unit,
    notice: RoomNotice?,
) {
    // listOfNotNull drops a null body or hint before joining, so body "X" with no hint gives "X"
    // with no stray space, and both null give an empty line.
    NText(
        listOfNotNull(copy?.body, digestHint).joinToString(" "),
        14,
        palette.ter,
        modifier = Modifier.padding(
            start = WaTokens.Space.s20,
            end = WaTokens.Space.s20,
            bottom = WaTokens.Space.s12,
        ),
    )
    // The horizontal padding here is s16, narrower than the text's s20, so the choices sit
    // slightly wider than the message above them.
    Column(
        Modifier
            .padding(horizontal = WaTokens.Space.s16)
            .padding(bottom = WaTokens.Space.s8),
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s12),
        horizontalAlignment = Alignment.Start,
    ) {
        // Save reports RoomAct.SaveOut and is always shown, whatever the notice.
        BigChoice(
            icon = "description",
            tile = palette.tint,
            ink = palette.primary,
            label = et("Guardar y transcribir", "Save and transcribe"),
            detail = et("El texto entra a tu nota.", "The text goes into your note."),
            tag = "meeting-sheet-main",
            short = atScreen,
            onClick = { onAct(RoomAct.SaveOut) },
        )
        // A null notice is not EXPULSADO, so the re-enter choice also appears when there is no
        // notice at all.
        if (notice != RoomNotice.EXPULSADO) {
            // Reports RoomAct.Reenter; resuming the same note is up to whoever handles onAct.
            BigChoice(
                icon = "login",
                tile = palette.tint,
                ink = palette.primary,
                label = et("Volver a entrar", "Join again"),
                detail = et(
                    "Sigue en la misma nota, desde donde iba.",
                    "It goes on in the same note, from where it was.",
                ),
                tag = "meeting-out-reenter",
                short = atScreen,
                onClick = { onAct(RoomAct.Reenter) },
            )
        }
    }
}

/** Título de la hoja según el aviso; sin aviso, uno genérico. */
@Composable
fun outTitle(notice: RoomNotice?, platform: MeetingPlatform): String =
    notice?.let { roomNoticeCopy(it, platform).title }
        ?: et("Ya no estás en la reunión", "You are no longer in the meeting")

/*
 * Builds the meeting-room sheet pieces: a large tappable choice row and a confirmation sheet.
 * ConfirmSheet passes three slots to RoomSheet. The slots are an icon-and-title header, a row with
 * back and confirm actions, and the body text. Back sends RoomAct.SheetBack through act, and
 * confirm sends the RoomAct the caller supplied. Colours come from LocalNotesPalette and
 * NeuralTokens.
 */
/**
 * A full-width card row, at least 56dp tall, with an icon tile beside a label and a detail line.
 * Tapping anywhere calls onClick. short picks the compact sizes: 10dp padding and a 38dp tile,
 * against 13dp padding and a 44dp tile.
 */
@Composable
private fun BigChoice(
    icon: String,
    tile: Color,
    ink: Color,
    label: String,
    detail: String,
    tag: String,
    short: Boolean,
    filled: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(Radius.card)
            .border(1.dp, palette.edge, Radius.card)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes accessibility services treat the row as one button, so a
                // label "Join" with detail "Enter code" is read as "Join. Enter code".
                role = Role.Button
                contentDescription = "$label. $detail"
            }
            .testTag(tag)
            .padding(if (short) 10.dp else 13.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The tile is filled with the tile colour, and the symbol is drawn in ink at size 23
        // whatever tile size short selects.
        Box(
            modifier = Modifier.size(if (short) 38.dp else 44.dp).clip(Radius.row).background(tile),
            contentAlignment = Alignment.Center,
        ) {
            Symbol(icon, 23, ink, filled)
        }
        // weight(1f) gives the text column the width left after the tile and the 13dp gap. The 2dp
        // top padding applies only in the taller, non-short layout.
        Column(modifier = Modifier.weight(1f).padding(top = if (short) 0.dp else 2.dp)) {
            NText(label, 16, palette.text, FontWeight.SemiBold)
            NText(detail, 13, palette.ter, lineHeight = 18f)
        }
    }
}

/**
 * A confirmation sheet with an icon header, a body text and back / confirm actions.
 */
@Composable
private fun ConfirmSheet(
    name: String,
    icon: String?,
    title: String,
    body: String,
    back: String,
    confirm: String,
    act: (RoomAct) -> Unit,
    action: RoomAct,
    danger: Boolean = false,
) {
    // Read once here and handed to the helpers, which take the palette as a parameter rather than
    // reading it themselves.
    val palette = LocalNotesPalette.current
    // Note that title goes both to RoomSheet and to the header slot. The trailing lambda runs with
    // a ColumnScope receiver, which is passed on as this.
    RoomSheet(
        name,
        title,
        act,
        header = { ConfirmSheetTitle(icon, palette, title) },
        footer = { confirmSheetBack(back, danger, act, confirm, action) },
    ) { confirmSheetAction(body, palette, this) }
}

/**
 * Header: a 48dp circle in palette.hover holding the filled icon, followed by the given text in
 * semibold.
 */
@Composable
private fun confirmSheetBody(icon:String, palette:NotesPalette, extra:String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(palette.hover),
            contentAlignment = Alignment.Center,
        ) { Symbol(icon, 24, palette.sec, filled = true) }
        NText(extra, 16, palette.text, FontWeight.SemiBold)
    }
}

/**
 * The left pill always sends RoomAct.SheetBack. The confirm button takes the remaining width and
 * sends act. With danger set, it switches to dangerSoft with a danger border at 30% alpha;
 * otherwise it uses S2 with editorLine.
 */
@Composable
private fun confirmSheetBack(text:String, danger:Boolean, onAction: (RoomAct) -> Unit, confirm:String, act:RoomAct) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .clip(Radius.card)
                .clickable { onAction(RoomAct.CloseSheet) }
                .padding(11.dp, 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("arrow_back", 11, NeuralTokens.confirmFg, filled = true)
            NText(text, 12, NeuralTokens.confirmFg, FontWeight.SemiBold)
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(Radius.card)
                .background(if (danger) NeuralTokens.dangerSoft else NeuralTokens.S2)
                .border(1.dp, if (danger) NeuralTokens.danger.copy(alpha = 0.3f) else NeuralTokens.editorLine, Radius.card)
                .clickable { onAction(act) }
                .padding(11.dp, 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NText(confirm, 12, NeuralTokens.confirmFg, FontWeight.SemiBold)
        }
    }
}

/**
 * Draws the body text in the palette's tertiary colour, at size 12, inside the sheet's
 * ColumnScope.
 */
@Composable
    private fun confirmSheetAction(text:String, palette: NotesPalette, scope: ColumnScope) {
        scope.apply {
        NText(text, 12, palette.ter)
    }
}

/*
 * Builds the parts of a meeting confirmation sheet: a title block, a footer and an optional note.
 * The footer pairs a back link with a main button. All actions go out through onSheetAct: the back
 * link always sends RoomAct.CloseSheet, while the main button sends the caller's confirmAction.
 * isDestructive sets the styling of both the link and the main button.
 */
@Composable
internal fun ConfirmSheetTitle(icon: String?, palette: NotesPalette, title: String) {
    // spacedBy adds the S8 gap only between emitted children, so with no icon the title sits alone
    // with no extra space.
    Column(Modifier.padding(start = WaTokens.Space.S20, top = WaTokens.Space.S4, end = WaTokens.Space.S20, bottom = WaTokens.Space.S8), verticalArrangement = Arrangement.spacedBy(WaTokens.Space.S8)) {
        if (icon != null) Symbol(icon, 22, palette.primary)
        // The heading semantics mark the title so screen readers can jump to it.
        NText(title, 20, palette.text, FontWeight.SemiBold, Modifier.semantics { heading() })
    }
}

@Composable
internal fun ConfirmSheetContent(title: String, isDestructive: Boolean, onSheetAct: (RoomAct) -> Unit, mainLabel: String, confirmAction: RoomAct) {
    SheetFoot(
        start = { ConfirmSheetBackLink(title, isDestructive, onSheetAct) },
        end = { ConfirmSheetMainButton(isDestructive, mainLabel, onSheetAct, confirmAction) },
    )
}

@Composable
internal fun ConfirmSheetBackLink(title: String, isDestructive: Boolean, onSheetAct: (RoomAct) -> Unit) {
    // The title parameter is shown as the link's label.
    LinkButton(title, isDestructive, Modifier.testTag("meeting-confirm-back")) { onSheetAct(RoomAct.CloseSheet) }
}

@Composable
internal fun ConfirmSheetMainButton(isDestructive: Boolean, mainLabel: String, onSheetAct: (RoomAct) -> Unit, confirmAction: RoomAct) {
    // Both branches use the test tag meeting-sheet-main, so tests find the main button whichever
    // style is chosen.
    if (isDestructive) DangerButton(mainLabel, Modifier.testTag("meeting-sheet-main")) { onSheetAct(confirmAction) }
    else PrimaryButton(mainLabel, null, { onSheetAct(confirmAction) }, Modifier.testTag("meeting-sheet-main"), 48)
}

/** Optional note line shown in the sheet body. */
@Composable
internal fun ColumnScope.ConfirmSheetNote(note: String?, palette: NotesPalette) {
    // With a null note nothing is emitted, including its bottom padding; the ColumnScope receiver
    // limits calls to inside a Column.
    if (note != null) NText(note, 14, palette.sec, modifier = Modifier.padding(start = WaTokens.Space.S20, end = WaTokens.Space.S20, bottom = WaTokens.Space.S12))
}

/*
 * Draws a destructive-action button whose tappable area is never shorter than the touch-target
 * token, while the visible filled pill can be shorter. The outer box owns the click, the button
 * role and the spoken label. The inner box paints the fill at the requested height, centred within
 * the outer box.
 */
/** Filled button with a destructive (red) background and a white label. */
@Composable
fun DangerButton(
    label: String,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    description: String? = null,
    onClick: () -> Unit
) {
    val notes = LocalNotesPalette.current
    // Compact mode applies only when the requested height is under the touch target, and it trims
    // the padding from 22 to 14 dp and the text from 15 to 14.
    val compactLabel = height < WaTokens.Height.touchTarget
    // The minimum height keeps the tap area full-size even for a short pill. The matching clip
    // keeps the press ripple inside the rounded shape.
    Box(
        modifier = modifier
            .heightIn(min = WaTokens.Height.touchTarget)
            .clip(Radius.row)
            .clickable(
                onClickLabel = description ?: label,
                onClick = onClick
            )
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // Optional spoken label that overrides the visible text.
                if (description != null) contentDescription = description
            },
        contentAlignment = Alignment.Center
    ) {
        // The exact height here sets the visible size. Any extra outer height stays unpainted
        // above and below the pill.
        Box(
            modifier = Modifier
                .height(height)
                .clip(Radius.row)
                .background(notes.err)
                .padding(horizontal = if (compactLabel) 14.dp else 22.dp),
            contentAlignment = Alignment.Center
        ) {
            // A single line keeps the label from wrapping past the fixed pill height.
            NText(label, if (compactLabel) 14 else 15, BrandInk.white, FontWeight.SemiBold, maxLines = 1)
        }
    }
}
