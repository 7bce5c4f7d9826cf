/*
 * Builds the parts of a meeting confirmation sheet: a title block, a footer and an optional note.
 * The footer pairs a back link with a main button. All actions go out through onSheetAct: the back
 * link always sends RoomAct.CloseSheet, while the main button sends the caller's confirmAction.
 * isDestructive sets the styling of both the link and the main button.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens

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
        link = { ConfirmSheetBackLink(title, isDestructive, onSheetAct) },
        main = { ConfirmSheetMainButton(isDestructive, mainLabel, onSheetAct, confirmAction) },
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
