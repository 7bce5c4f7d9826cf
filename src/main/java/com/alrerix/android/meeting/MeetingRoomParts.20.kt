/*
 * Renders the passcode card of a meeting room as a Compose row: a key symbol, two lines of text
 * and a copy button. Colors come from the current notes palette. The button does not copy anything
 * itself. It reports RoomAct.CopyPasscode through the caller's act callback, so the caller decides
 * what copying means.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et
import com.alrerix.android.ui.waElevation

/**
 * Fixed height passed to the copy button.
 */
private const val MeetingButtonHeight = 40

/** A card that shows a meeting's passcode with a button to copy it. */
@Composable
fun PasscodeCard(code: String, platform: MeetingPlatform, act: (RoomAct) -> Unit, modifier: Modifier = Modifier) {
    val np = LocalNotesPalette.current
    // The caller's modifier comes first, so its settings sit outside the card's own styling.
    // Elevation is applied before the clip so the shadow is not clipped away. The background comes
    // after the clip so it fills the rounded shape, and the padding comes after the background so
    // the padded area is colored too.
    Row(
        modifier
            .fillMaxWidth()
            .waElevation(
                WaTokens.Elevation.popover,
                Radius.row,
                np.dark,
            ).clip(Radius.row)
            .background(np.raised)
            .padding(start = WaTokens.Space.s12, end = WaTokens.Space.s8, top = 10.dp, bottom = 10.dp)
            .testTag("meeting-passcode"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Symbol("key", size = 20, color = np.primary)
        // weight(1f) gives the text column all the width left over, which keeps the button at the
        // end of the row.
        Column(Modifier.weight(1f)) {
            NText(
                et("Código de acceso: {0}", "Passcode: {0}", code),
                sizeSp = 14,
                color = np.text,
                weight = FontWeight.SemiBold,
            )
            // The placeholder in this line is filled with platformName(platform), not with the
            // code.
            NText(
                et(
                    "Venía en tu invitación. {0} te lo va a pedir.",
                    "It came in your invitation. {0} will ask for it.",
                    platformName(platform),
                ),
                sizeSp = 12,
                color = np.sec,
            )
        }
        // remember(act) keeps one click lambda while act stays the same, so recomposition does not
        // hand the button a new lambda. A new act builds a new one.
        PrimaryButton(
            et("Copiar", "Copy"),
            null,
            remember(act) { { act(RoomAct.CopyPasscode) } },
            Modifier.testTag("meeting-passcode-copy"),
            MeetingButtonHeight,
            true,
        )
    }
}
