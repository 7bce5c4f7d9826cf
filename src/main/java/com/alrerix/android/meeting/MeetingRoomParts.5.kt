/*
 * Lays out the meeting room's controls as a 92 dp vertical rail with a divider on its left edge.
 * Every control receives the same enabled flag, and SpaceBetween spreads the controls from top to
 * bottom.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.localNotesPalette

/** The narrow column of room-bar controls, drawn on a bar with a divider line on its left edge. */
@Composable
fun RoomRail(buttons: List<RoomButton>, enabled: Boolean, modifier: Modifier = Modifier) {
    val painter = localNotesPalette.current
    Column(
        modifier = modifier
            .width(92.dp)
            .background(painter.canvas)
            .drawBehind {
                // Runs the full height at x = 0 with a 1 dp stroke. It is drawn over the canvas
                // background but under the controls.
                drawLine(painter.alt, Offset(0f, 0f), Offset(0f, size.height), 1.dp.toPx())
            }
            .padding(vertical = WaTokens.Space.s8)
            .testTag("meeting-bar"),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        buttons.forEach { button ->
            val size = if (button.look == ControlLook.STOP || button.look == ControlLook.LEAVE) 44.dp else 46.dp
            // STOP and LEAVE controls get 44 dp and all others 46 dp. Highlighting is always off
            // on this rail.
            RoomControl(button, enabled, highlighted = false, size = size)
        }
    }
}
