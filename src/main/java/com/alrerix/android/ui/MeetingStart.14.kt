/*
 * Builds two parts of the meeting-capture screen in Compose: a tappable link row, and the step
 * shown when the user has no meeting link. Neither keeps state of its own. Every tap becomes a
 * string action passed to the caller's onAction or onClick, so the caller decides what happens
 * next. The compact flag runs through both and trims spacing and secondary text for short screens.
 * The no-link step reads only meetingCopied from the capture state, to confirm a copy.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each row draws its own divider above itself, so stacking rows gives a separated list without the
 * caller adding dividers.
 */
@Composable
private fun LinkRow(
    icon: String,
    title: String,
    detail: String,
    tag: String,
    compact: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    HorizontalDivider(color = palette.edge)
    // mergeDescendants with the Button role makes accessibility services announce the icons and
    // texts as one button, not separate items. The 52 dp minimum height holds even when compact
    // mode drops the vertical padding from s8 to s6.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(
                horizontal = WaTokens.Space.s2,
                vertical = if (compact) WaTokens.Space.s6 else WaTokens.Space.s8,
            )
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 22, palette.ter)
        // Weight 1 gives the text column all the width left after the two fixed icons, which
        // pushes the chevron to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            NText(title, 14, palette.text, FontWeight.Medium)
            // The detail line is hidden in compact layouts.
            if (!compact) NText(detail, 12, palette.ter)
        }
        Symbol("chevron_right", 20, palette.ter)
    }
}

/**
 * Each option reports a fixed action string. The caller must handle "meeting-copy:ask",
 * "meeting-organize", "meeting-other" and, from the expanded guide, "meeting-open-external".
 */
@Composable
private fun NoLinkStep(
    state: CaptureViewState,
    onAction: (String) -> Unit,
    compact: Boolean,
) {
    // The header gets the same onAction, so its controls report through the same channel as the
    // options below.
    StepHeader(et("¿No tienes el enlace?", "No link?"), onAction)
    // The title switches to the copied confirmation only while state.meetingCopied equals "ask",
    // the same suffix this row sends in "meeting-copy:ask". Any other value, including null, shows
    // the request text.
    CaptureChoiceRow(
        icon = "forward_to_inbox",
        title = if (state.meetingCopied == "ask") et("Copiado", "Copied") else et("Pídelo a quien organiza", "Ask the organizer"),
        description = et("Copia el mensaje y mándalo. Con el enlace se graba a todos.", "Copy the message and send it. With the link everyone is recorded."),
        tag = "meeting-ask-link",
        tile = ChoiceTile.Accent,
        compact = compact,
        onClick = { onAction("meeting-copy:ask") },
    )
    // Tapping the row sends "meeting-organize". The expanded guide has its own tappable row that
    // sends "meeting-open-external" instead, so the two taps stay distinct.
    CaptureChoiceRow(
        icon = "shield_person",
        title = et("Yo organizo la reunión", "I organize the meeting"),
        description = et("Créala en Zoom o Meet, copia la invitación y pégala aquí. Luego sal de su app.", "Create it in Zoom or Meet, copy the invitation and paste it here. Then leave its app."),
        tag = "meeting-organize",
        tile = ChoiceTile.Accent,
        compact = compact,
        expandedAction = {
            GuideLead(
                et("Quien organiza programa el enlace. Así lo tienes en una o dos frases:", "Whoever organizes sets up the link. That's all it takes to get one:"),
                warm = true,
            )
            GuideItem(et("1. Pon en marcha la sala en Zoom o Meet.", "1. Start the room in Zoom or Meet."))
            GuideItem(et("2. Copia su invitación completa.", "2. Copy its full invitation."))
            GuideItem(et("3. Aquí arriba, «Pega el enlace que te mandaron».", "3. Up top here, «Paste the link they sent you»."))
            GuideMute(et(
                "Zoom se graba solo con estar dentro. Meet pide permiso la primera vez.",
                "Zoom records on its own once you're in it. Meet asks for permission the first time.",
            ))
            GuideMute(et(
                "Luego sal de Zoom o Meet — si no, la nota se queda grabando la sala vacía.",
                "Then leave Zoom or Meet — otherwise your note keeps recording the empty room.",
            ))
            val palette = LocalNotesPalette.current
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = WaTokens.Size.controlS)
                    .clickable { onAction("meeting-open-external") }
                    .padding(vertical = WaTokens.Space.s8)
                    .testTag("meeting-open-external"),
                horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and label use the warm palette colour, matching the warm GuideLead
                // above them.
                Symbol("open_in_new", 16, palette.warm)
                NText(
                    et("Abrir Zoom", "Open Zoom"),
                    13,
                    palette.warm,
                    FontWeight.Medium,
                )
            }
        },
        onClick = { onAction("meeting-organize") },
    )
    // This option's action, "meeting-other", differs from its tag, "meeting-voice-only". Handlers
    // must match the action string, while tests find the row by the tag.
    CaptureChoiceRow(
        icon = "mic",
        title = et("Grabar mi voz", "Record my voice"),
        description = et(
            "Sin el enlace solo se puede grabar tu voz.",
            "Without the link only your voice can be recorded.",
        ),
        tag = "meeting-voice-only",
        tile = ChoiceTile.Warm,
        compact = compact,
        onClick = { onAction("meeting-other") },
    )
}
