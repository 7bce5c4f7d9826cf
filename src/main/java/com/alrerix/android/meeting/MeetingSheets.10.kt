/*
 * Builds the body and title of the sheet shown once the user is out of a meeting. OutSheetContent
 * shows the notice text, then tappable choices that report a RoomAct through onAct, leaving the
 * response to the caller. outTitle takes the title from roomNoticeCopy for the given notice and
 * platform.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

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
            glyph = "description",
            tint = palette.tint,
            accent = palette.primary,
            primary = et("Guardar y transcribir", "Save and transcribe"),
            secondary = et("El texto entra a tu nota.", "The text goes into your note."),
            testTag = "meeting-sheet-main",
            atScreen = atScreen,
            onTap = { onAct(RoomAct.SaveOut) },
        )
        // A null notice is not EXPULSADO, so the re-enter choice also appears when there is no
        // notice at all.
        if (notice != RoomNotice.EXPULSADO) {
            // Reports RoomAct.Reenter; resuming the same note is up to whoever handles onAct.
            BigChoice(
                glyph = "login",
                tint = palette.tint,
                accent = palette.primary,
                primary = et("Volver a entrar", "Join again"),
                secondary = et(
                    "Sigue en la misma nota, desde donde iba.",
                    "It goes on in the same note, from where it was.",
                ),
                testTag = "meeting-out-reenter",
                atScreen = atScreen,
                onTap = { onAct(RoomAct.Reenter) },
            )
        }
    }
}

/** Título de la hoja según el aviso; sin aviso, uno genérico. */
@Composable
fun outTitle(notice: RoomNotice?, platform: MeetingPlatform): String =
    notice?.let { roomNoticeCopy(it, platform).title }
        ?: et("Ya no estás en la reunión", "You are no longer in the meeting")
