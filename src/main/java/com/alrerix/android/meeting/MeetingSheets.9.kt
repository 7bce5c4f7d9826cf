/*
 * Builds the Compose content for two meeting bottom sheets: the list of finish choices and the
 * sheet shown after leaving a meeting. Both read state from MeetingRoomModel and report taps only
 * by passing a RoomAct to onAct, so the caller decides what each choice does. Every text is given
 * in Spanish and English through et, and a short-screen flag switches the cards to a compact
 * layout.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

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
            iconBg = palette.err,
            iconFg = BrandInk.white,
            title = et("La reunión", "The meeting"),
            body = et(
                "Sales de la reunión. El texto queda en tu nota.",
                "You leave the meeting. The text stays in your note.",
            ),
            onClick = { onAct(RoomAct.EndMeeting) },
            testTag = "meeting-sheet-main",
            compact = isShort,
            primary = true,
        )
        // Shown only while a recording exists. It sends EndRecording, which keeps the user in the
        // meeting.
        if (model.hasRecording) {
            BigChoice(
                icon = "stop_circle",
                iconBg = palette.tint,
                iconFg = palette.primary,
                title = et("Solo la grabación", "Only the recording"),
                body = et(
                    "Sigues en la reunión. Lo de ahora en adelante no se graba.",
                    "You stay in the meeting. From now on nothing is recorded.",
                ),
                onClick = { onAct(RoomAct.EndRecording) },
                testTag = "meeting-finish-recording",
                compact = isShort,
            )
        }
        // Only the host gets the option to end the meeting for everyone.
        if (model.isHost) {
            // The background is the warn colour at 14% alpha, with full warn for the icon.
            BigChoice(
                icon = "shield_person",
                iconBg = palette.warn.copy(alpha = 0.14f),
                iconFg = palette.warn,
                title = et("La reunión para todos", "The meeting for everyone"),
                body = et(
                    "Eres el anfitrión. Si solo sales, sigue sin ti.",
                    "You are the host. If you only leave, it goes on without you.",
                ),
                onClick = { onAct(RoomAct.EndForAll) },
                testTag = "meeting-finish-all",
                compact = isShort,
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
        sheetKey = "out",
        title = outTitle(outRoomNotice, model.platform),
        onAct = onAct,
        showClose = false,
        showBack = false,
        foot = if (model.hasRecording) ({
            // The foot exists only when there is a recording to save. Its first slot is left
            // empty.
            SheetFoot(
                compact = false,
                first = {},
                second = {
                    LinkButton(
                        text = et("Guardar solo el audio", "Save only the audio"),
                        compact = false,
                        modifier = Modifier.testTag("meeting-out-audio"),
                        subtitle = et(
                            "Queda en Grabaciones y no usa créditos.",
                            "It stays in Recordings and uses no credits.",
                        ),
                        onClick = { onAct(RoomAct.SaveAudioOnly) },
                    )
                },
            )
        }) else null,
        dismissAct = RoomAct.SaveAudioOnly,
        compact = true,
        body = { outSheetBody(notice, duration, palette, isShort, onAct, outRoomNotice) },
    )
}
