/*
 * Supplies the wording for two meeting messages, a recording notice and a request for the meeting
 * link, and draws the consent row that reminds the user to announce the recording. The row reads
 * from CaptureViewState whether the notice was copied. It reports a tap only as a string command
 * through the action callback and never touches the clipboard itself.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.sp
import com.alrerix.android.meeting.MeetingChecks

// This file holds part of the MeetingStart top-level declarations. It covers the
// meeting notice and link texts, and the consent box that lets the user copy the
// recording notice, with its clickable link.

private fun reviewStepLambda(
    function: (String) -> Unit,
    check: MeetingChecks.Check,
) {
    val it = check
    // Builds the command from the "meeting-fix:" prefix and the check's name, so a check named A
    // is passed to the callback as "meeting-fix:A".
    function("meeting-fix:" + it.name)
}

@Composable
fun meetingNoticeText(): String = et(
    eEs = "Voy a grabar esta reunión con Alrerix para tener mis notas. Si alguien no está de acuerdo, avísenme.",
    eEn = "I am going to record this meeting with Alrerix to keep my notes. If anyone disagrees, let me know.",
)

@Composable
fun meetingAskLinkText(): String = et(
    eEs = "Hola, ¿me pasas el enlace de la reunión de hoy? Lo necesito para entrar desde el teléfono.",
    eEn = "Hi, could you send me the link to today's meeting? I need it to join from my phone.",
)

@Composable
private fun ConsentBox(state: CaptureViewState, action: (String) -> Unit, compact: Boolean) {
    val palette = localNotesPalette.current
    val rows = Modifier.fillMaxWidth().background(palette.surface, Radius.row)
        .padding(horizontal = WaTokens.Space.s12, vertical = WaTokens.Space.s8).testTag(tag = "meeting-consent")
    Row(modifier = rows, horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8), verticalAlignment = Alignment.Top) {
        Symbol(name = "record_voice_over", size = 17, tint = palette.primary)
        // The link label switches to the copied wording only while meetingCopied equals exactly
        // "notice". Any other value, including null, shows the copy prompt.
        val copied = state.meetingCopied == "notice"
        val copy = if (copied) { et("Copiado", "Copied") } else { et("Copiar aviso", "Copy notice") }
        // In compact mode only the first sentence is kept. Otherwise a space and the sentence
        // about asking the organizer are appended.
        val rule = et("Avisa a los demás que vas a grabar.", "Tell the others you will record.") +
            if (compact) { "" } else { " " + et(
                        "Si no es tu reunión, pide permiso a quien la organiza.",
                        "If it is not your meeting, ask the organizer for permission.",
                    ) }
        val line = buildAnnotatedString {
            // The trailing space keeps the rule from running into the link label.
            append("$rule ")
            // Keying remember on action keeps one listener across recompositions and rebuilds it
            // only when a different callback arrives.
            withLink(
                LinkAnnotation.Clickable(
                    tag = "copy-notice",
                    styles = TextLinkStyles(
                        style = SpanStyle(color = palette.primary, fontWeight = FontWeight.SemiBold),
                    ),
                    linkInteractionListener = remember(action) {
                        LinkInteractionListener {
                            // A tap always sends this fixed command, whatever the label shows, so
                            // tapping after copying sends it again.
                            action("meeting-copy:notice")
                        }
                    },
                ),
            ) { append(copy) }
        }
        // weight(1f) gives the text whatever row width the icon leaves, so long rules wrap inside
        // it.
        Text(text = line, fontFamily = skinSans, fontSize = 12.sp, color = palette.sec, lineHeight = 17.sp,
            modifier = Modifier.weight(1f).testTag(tag = "meeting-copy-notice"))
    }
}
