/*
 * Builds the body of the meeting "more" sheet: while recording it shows the recording options,
 * otherwise a list of meeting option rows. Each row is a LibraryAction whose click sends a RoomAct
 * through onAct, so the sheet only reads MeetingRoomModel and changes no state itself. Rows for
 * optional controls appear only when model.controls includes them, while captions and audio output
 * always show. A row's trailing text reflects model state, such as the unread chat count, whether
 * captions are on, and the chosen audio output.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.alrerix.android.ui.LibraryAction
import com.alrerix.android.ui.OptionRow
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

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
                symbol = "chat_bubble",
                contentDescription = et("Chat", "Chat"),
                onClick = remember(onAct, chatPanelOpen) { { onAct(RoomAct.Panel(if (chatPanelOpen) null else PageControl.CHAT)) } },
            ),
            if (model.chatUnread > 0 && !chatPanelOpen)
                et("{0} sin leer", "{0} unread", model.chatUnread) else "",
            "panel-chat",
        ).takeIf { PageControl.CHAT in model.controls },
        Triple(
            LibraryAction(
                symbol = "group",
                contentDescription = et("Personas", "People"),
                onClick = remember(onAct, model) {
                    { onAct(RoomAct.Panel(if (model.panel == PageControl.PARTICIPANTS) null else PageControl.PARTICIPANTS)) }
                },
            ),
            "",
            "panel-people",
        ).takeIf { PageControl.PARTICIPANTS in model.controls },
        Triple(
            LibraryAction(
                symbol = "add_reaction",
                contentDescription = et("Reaccionar", "React"),
                onClick = remember(onAct) { { onAct(RoomAct.Open(RoomSheet.REACT)) } },
            ),
            "",
            "react",
        ).takeIf { PageControl.REACTIONS in model.controls },
        Triple(
            LibraryAction(
                symbol = "back_hand",
                contentDescription = et("Levantar la mano", "Raise hand"),
                onClick = remember(onAct) { { onAct(RoomAct.Tap(PageControl.RAISE_HAND)) } },
            ),
            "",
            "raise-hand",
        ).takeIf { PageControl.RAISE_HAND in model.controls },
        Triple(
            LibraryAction(
                symbol = "closed_caption",
                contentDescription = et("Subtítulos", "Captions"),
                onClick = remember(onAct) { { onAct(RoomAct.ToggleCaptions) } },
            ),
            if (model.captions) et("Sí", "Yes") else et("No", "No"),
            "captions",
        ),
        Triple(
            LibraryAction(
                symbol = "cameraswitch",
                contentDescription = et("Cambiar cámara", "Switch camera"),
                onClick = remember(onAct) { { onAct(RoomAct.Tap(PageControl.SWITCH_CAMERA)) } },
            ),
            "",
            "switch-camera",
        ).takeIf { PageControl.SWITCH_CAMERA in model.controls },
        Triple(
            LibraryAction(
                symbol = "volume_up",
                contentDescription = et("Salida de audio", "Audio output"),
                onClick = remember(onAct) { { onAct(RoomAct.Open(RoomSheet.OUTPUT)) } },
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
