/*
 * Renders the meeting-link step as Compose UI. The typed link lives in the shared
 * CaptureViewState, is read by meetingReading, and that reading plus any error decides the field's
 * border colour and which follow-up panel appears. Edits write straight into the state, while
 * paste, clear, open and the panels' own choices are sent as string keys through action. Meet
 * engine warm-up is started from here whenever a Meet link is in view, and the two animated panels
 * below the field are mutually exclusive.
 */
package com.alrerix.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.meeting.LinkReading
import com.alrerix.android.meeting.MeetingEngines
import com.alrerix.android.meeting.MeetingLink
import com.alrerix.android.meeting.MeetingPlatform

/** The LINK step: the meeting-link field with paste/clear, its reading, and the follow-up panels. */
@Composable
private fun LinkStep(state: CaptureViewState, action: (String) -> Unit, phone: MeetingStartPhone, compact: Boolean) {
    val p = LocalNotesPalette.current
    StepHeader(et("\u00bfEs por Zoom o Meet?", "Is it on Zoom or Meet?"), action)
    val linkLabel = et("Enlace de la reuni\u00f3n", "Meeting link")
    val reading = meetingReading(state)
    // A Meet link is refused up front when the Meet note taker is not available.
    val error = state.meetingLinkError
        ?: if (reading is LinkReading.Found && reading.link.platform == MeetingPlatform.MEET && !phone.meetAvailable) MeetingLinkError.MEET_UNAVAILABLE else null
    // Any error or a Rejected reading makes the border p.err, which takes priority over the focus
    // colour.
    val bad = error != null || reading is LinkReading.Rejected
    var focused by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // True when Meet is available and either the current reading is a Meet link or the saved last
    // meeting's url parses as Meet, so warm-up can start even while the field is still empty.
    val meetAhead = phone.meetAvailable && (
        (reading as? LinkReading.Found)?.link?.platform == MeetingPlatform.MEET ||
            phone.last?.let { MeetingLink.parse(it.url) }?.platform == MeetingPlatform.MEET
        )
    // Keyed on meetAhead, so the effect reruns only when the flag flips; a run with false does
    // nothing and does not undo an earlier warm-up.
    LaunchedEffect(meetAhead) {
        // Warm the Meet engine early when the typed or saved link points at Meet.
        if (meetAhead) MeetingEngines.warm(context.applicationContext)
    }

    Column(verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s6)) {
        NText(et("S\u00ed, pega el enlace", "Yes, paste the link"), 13, p.sec, FontWeight.SemiBold)
        // The row is the tall touch-target height, or lg when compact, plus s2 in both cases.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height((if (compact) WaTokens.Height.lg else WaTokens.Height.touchTarget) + WaTokens.Space.s2)
                .clip(Radius.row)
                .background(p.canvas, Radius.row)
                .border(1.dp, if (bad) p.err else if (focused) p.primary else p.edge, Radius.row)
                .padding(start = WaTokens.Space.s12, end = WaTokens.Space.s6)
                .testTag("meeting-link-box"),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // Placeholder while the field is empty.
                if (state.meetingLink.isEmpty()) {
                    NText(linkLabel, 15, p.ter, maxLines = 1)
                }
                // Every edit clears meetingFromLast, meetingPick and meetingLinkError, so a choice
                // taken from the saved meeting or an error from an earlier link never outlives a
                // changed link. The keyboard's Go key sends meeting-open.
                BasicTextField(
                    value = state.meetingLink,
                    onValueChange = {
                        state.meetingLink = it
                        state.meetingFromLast = false
                        state.meetingPick = null
                        state.meetingLinkError = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focused = it.isFocused }
                        .semantics { contentDescription = linkLabel }
                        .testTag("meeting-link-field"),
                    textStyle = TextStyle(color = p.text, fontSize = 15.sp, fontFamily = skinSans),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { action("meeting-open") }),
                    singleLine = true,
                    cursorBrush = SolidColor(p.primary),
                )
            }
            // The trailing slot holds exactly one control: Paste while the field is empty, and the
            // clear icon once it has any text.
            if (state.meetingLink.isEmpty()) {
                PrimaryButton(et("Pegar", "Paste"), "content_paste", { action("meeting-paste") }, Modifier.testTag("meeting-link-paste"), 38, true)
            } else {
                TouchIcon(
                    "close",
                    et("Borrar enlace", "Clear link"),
                    Modifier.touchArea(38.dp).testTag("meeting-link-clear"),
                    p.sec,
                    size = 38,
                ) { action("meeting-clear") }
            }
        }
    }
    // LinkSay receives the combined error, including the Meet-unavailable case derived above,
    // rather than only the stored state.meetingLinkError.
    LinkSay(state, reading, error, action)
    // This is non-null only for a Found reading with no error. A valid Meet link on a phone
    // without the Meet note taker therefore counts as not found, and the choices panel shows
    // instead.
    val found = (reading as? LinkReading.Found)?.takeIf { error == null }
    AnimatedVisibility(visible = found != null, enter = meetingEnter(), exit = meetingExit()) {
        LinkFound(state, phone, compact, action)
    }
    // The visibility test is the exact complement of the one above, so one panel enters while the
    // other exits.
    AnimatedVisibility(visible = found == null, enter = meetingEnter(), exit = meetingExit()) {
        LinkChoices(phone, compact, action)
    }
}
