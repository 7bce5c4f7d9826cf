/*
 * Draws the meeting capture controls and resolves speaker names. MeetingControl renders one
 * circular button plus its label, and its fill, border, click handling and accessibility state all
 * follow from the stop, on and reason arguments. speakerOrder lists speakers in the order they
 * first appear, and speakerName uses that order as a numbered fallback when no custom name is set.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders a 66dp red stop button with a white square, or a 52dp symbol button. A non-null reason
 * disables clicks and is also read aloud. A non-null on makes the button a toggle with a tinted
 * fill when true.
 */
@Composable
private fun MeetingControl(
    icon: String,
    label: UiLabel,
    action: (String) -> Unit,
    command: String,
    stop: Boolean = false,
    reason: UiLabel? = null,
    on: Boolean? = null,
) {
    val p = LocalNotesPalette.current
    val labelText = ct(label)
    val reasonText = reason?.let { ct(it) }
    // Any non-null reason disables the button, even one whose text is blank.
    val isOff = reason != null
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(if (stop) 66.dp else 52.dp)
                .clip(CircleShape)
                .background(if (stop) p.err else if (on == true) p.tint else Color.Transparent)
                .border(if (stop || on == true) 0.dp else 1.dp, p.edge, CircleShape)
                .clickable(enabled = !isOff, onClickLabel = labelText) { action(command) }
                .semantics(mergeDescendants = false) {
                    // For example, label "Mute" with reason "No mic" is read as "Mute. No mic".
                    contentDescription = listOfNotNull(labelText, reasonText).joinToString(". ")
                    if (isOff) disabled()
                    // A null on adds no toggle state, so one-shot actions are not announced as
                    // switches.
                    if (on != null) toggleableState = ToggleableState(on)
                },
            contentAlignment = Alignment.Center,
        ) {
            if (stop) {
                // A white rounded square for "stop".
                Box(Modifier.size(20.dp).clip(RoundedCornerShape(WaTokens.Radius.r6)).background(BrandInk.white))
            } else {
                // The on colour takes priority over the disabled colour, and only the "pause" icon
                // is drawn filled.
                Symbol(icon, 22, if (on == true) p.primary else if (isOff) p.ter else p.sec, filled = icon == "pause")
            }
        }
        // The label under the symbol, always shown.
        NText(
            labelText,
            size = 12,
            color = if (stop) p.text else p.sec,
            weight = if (stop) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/* Speakers in first-talked order */
private fun speakerOrder(segments: JSONArray): List<String> =
    (0 until segments.length()).map { segments.getJSONObject(it).optString("speaker") }.filter { it.isNotBlank() }.distinct()

/**
 * A non-blank custom name wins. Otherwise the number is the speaker's 1-based position in order,
 * so with order [A, B], B gets 2. A speaker missing from order has index -1, which is raised to 0
 * and so gets 1.
 */
@Composable
private fun speakerName(raw: String, order: List<String>, names: JSONObject?): String =
    names?.optString(raw)?.takeIf { it.isNotBlank() } ?: ct(UiLabel.Speaker, order.indexOf(raw).coerceAtLeast(0) + 1)
