/*
 * Renders an ongoing meeting capture in two places: a compact bar driven by the live meeting
 * snapshot, and a transcript strip inside a note. MeetingMiniBar reduces a MeetingLive to one
 * status line through meetingLine. It sends mute and pause taps out as MeetingAsk values through
 * its ask callback, which rememberMeetingAsk binds to CaptureService.ask. MeetingLiveInNote merges
 * the note's JSON segments with the in-flight partial text through liveTurns, then draws each turn
 * with LiveTurnRow, either folded or unfolded. The bar draws on the inverse of LocalNotesPalette,
 * and miniQuietInk picks its muted colour.
 */
package com.alrerix.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.LiveText
import com.alrerix.android.meeting.MeetingAsk
import com.alrerix.android.meeting.MeetingLive
import com.alrerix.android.meeting.MeetingPlatform
import com.alrerix.android.meeting.meetingTruth
import org.json.JSONArray

/**
 * A problem always wins over the normal status: problemIsError picks ERROR over WARN, so a
 * non-error problem shows in the warning colour. Without a problem, the text comes from
 * meetingTruth in the QUIET tone.
 */
internal fun meetingLine(m: MeetingLive): MeetingLine = when {
    m.problem != null -> MeetingLine(m.problem, if (m.problemIsError) MeetingLine.Tone.ERROR else MeetingLine.Tone.WARN)
    else -> MeetingLine(meetingTruth(m), MeetingLine.Tone.QUIET)
}

/**
 * Compact meeting bar rendered from the live meeting snapshot: one status
 * line, a mute and a pause control, and an action that opens the meeting.
 */
@Composable
fun MeetingMiniBar(
    live: MeetingLive,
    elapsed: Long,
    paused: Boolean,
    modifier: Modifier = Modifier,
    ask: (MeetingAsk) -> Unit,
    open: () -> Unit,
) {
    val palette = LocalNotesPalette.current.inverse
    // The paused argument can run ahead of the snapshot, so a copy with paused = true is passed in
    // that case, and the status text then reflects the pause. A problem still takes precedence
    // over it.
    val line = meetingLine(if (paused && !live.paused) live.copy(paused = true) else live)
    val openLabel = et("Abrir", "Open")
    Row(
        modifier
            .fillMaxWidth()
            .testTag("meeting-mini-bar")
            .clip(RoundedCornerShape(16.dp))
            .background(BrandInk.snack)
            .padding(start = 14.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the error colour only while recording and not paused; in every other state
        // it uses the quiet ink.
        Box(
            Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(if (paused || !live.recording) miniQuietInk(palette) else palette.err),
        )
        Column(
            Modifier
                .weight(1f)
                // The whole title/status area opens the meeting.
                .heightIn(min = 56.dp)
                .clickable(onClickLabel = openLabel, onClick = open)
                .padding(start = 10.dp, end = 4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // Narrow screens or large fonts get the short platform name.
            val compact = LocalConfiguration.current.screenWidthDp < 400 || LocalDensity.current.fontScale >= 1.3f
            // When compact, ZOOM shows as "Zoom" and every other non-null platform as "Meet". A
            // null platform always goes to CaptureService.meetingName, so a 360dp-wide screen with
            // no platform still gets the full name.
            val name = if (compact && live.platform != null) {
                if (live.platform == MeetingPlatform.ZOOM) "Zoom" else "Meet"
            } else {
                CaptureService.meetingName(live.platform)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                NText(
                    name, 14, BrandInk.snackInk,
                    FontWeight.SemiBold, Modifier.weight(1f, fill = false), maxLines = 1,
                )
                // The clock keeps its width; width pressure takes the platform
                // name instead.
                NText(
                    " · " + captureTime(elapsed), 14, BrandInk.snackInk,
                    FontWeight.SemiBold, maxLines = 1, tabular = true,
                )
            }
            // The crossfade runs only when the new MeetingLine is not equal to the previous one,
            // so recompositions that produce the same text and tone do not animate.
            AnimatedContent(
                targetState = line,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "meeting-mini-line",
            ) { shown ->
                NText(
                    shown.text,
                    12,
                    when (shown.tone) {
                        // QUIET shares miniQuietInk with the idle dot, so a calm status and a
                        // stopped dot read as one colour.
                        MeetingLine.Tone.QUIET -> miniQuietInk(palette)
                        MeetingLine.Tone.WARN -> palette.warn
                        MeetingLine.Tone.ERROR -> palette.err
                    },
                    modifier = Modifier.testTag("meeting-mini-line"),
                    maxLines = 2,
                )
            }
        }
        // The mute control is labelled with the action it performs.
        val muteLabel = if (live.micMuted) et("Activar micrófono", "Unmute") else et("Silenciar", "Mute")
        // The symbol shows the current state, mic_off while muted, while the label names the
        // action. The tap sends TOGGLE_MUTE, so the new mute state is left to the service.
        MiniRound(if (live.micMuted) "mic_off" else "mic", muteLabel, "meeting-mini-mute") {
            ask(MeetingAsk.TOGGLE_MUTE)
        }
        // Pause follows the paused argument rather than live.paused. It sends an explicit RESUME
        // or PAUSE instead of a toggle, so a stale snapshot cannot flip it the wrong way.
        val pauseLabel = if (paused) et("Seguir grabando", "Resume recording") else et("Pausar", "Pause")
        MiniRound(if (paused) "play_arrow" else "pause", pauseLabel, "meeting-mini-pause") {
            ask(if (paused) MeetingAsk.RESUME else MeetingAsk.PAUSE)
        }
        // The outer box gives a touch area at least 48dp tall around the 40dp pill. Both this box
        // and the title column call open.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .padding(start = 2.dp)
                .clickable(onClickLabel = openLabel, onClick = open),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(BrandInk.snackInk)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The colours here are the inverse of the bar's, snack text on a snackInk pill, so
                // the open action stands out from the rest of the bar.
                NText(openLabel, 13, BrandInk.snack, FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

/**
 * The same label serves as both onClickLabel and contentDescription, and the tag lets tests find
 * each button.
 */
@Composable
private fun MiniRound(symbol: String, label: String, tag: String, onClick: () -> Unit) {
    // A 38dp disc inside a 44x48dp clickable area that carries the label
    // for accessibility.
    Box(
        Modifier
            .size(44.dp, 48.dp)
            .testTag(tag)
            .clickable(onClickLabel = label, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(BrandInk.snackInk.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Symbol(symbol, 20, BrandInk.snackInk, true)
        }
    }
}

/**
 * The meeting's non-blank segments as turns, followed by the in-flight
 * partial when there is one.
 */
internal fun liveTurns(segments: JSONArray, hearing: String?): List<LiveTurn> {
    // optJSONObject yields null for entries that are not objects, so those drop out, and blank
    // texts are filtered too. A missing start reads as 0. channel stays null when the key is
    // absent, because optInt would otherwise return 0 and wrongly put the turn in the microphone
    // lane.
    val turns = (0 until segments.length())
        .mapNotNull { segments.optJSONObject(it) }
        .filter { it.optString("text").isNotBlank() }
        .map {
            LiveTurn(
                text = it.optString("text").trim(),
                atMs = it.optLong("start"),
                channel = if (it.has("channel")) it.optInt("channel") else null,
            )
        }
    // A null or blank hearing adds nothing. A partial borrows the last turn's start, or 0 when
    // there are no turns, and always comes last. Segments [{"text":" hi ","start":1200},{"text":"
    // "}] with hearing " so " give "hi" at 1200 followed by the partial "so" at 1200.
    val partial = hearing?.trim()?.takeIf { it.isNotEmpty() }?.let {
        LiveTurn(text = it, atMs = turns.lastOrNull()?.atMs ?: 0L, channel = null, partial = true)
    }
    return turns + listOfNotNull(partial)
}

/**
 * The meeting's turns as a raised strip above the note's text. Folded it
 * shows the newest turn; unfolded it shows every turn in a bounded scroll
 * that rolls to the newest turn by itself.
 */
@Composable
fun MeetingLiveInNote(
    sessionId: String,
    segments: JSONArray,
    live: LiveText?,
    modifier: Modifier = Modifier,
) {
    val palette = LocalNotesPalette.current
    // Partial text is used only when its sessionId matches this note's, so another session's
    // speech never appears here.
    val hearing = live?.takeIf { it.sessionId == sessionId }?.text
    // The list is rebuilt only when segments or live changes; other recompositions reuse it.
    val turns = remember(segments, live) { liveTurns(segments, hearing) }
    // rememberSaveable keeps the fold state across configuration changes, and the strip starts
    // folded.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Roll to the newest turn whenever a turn lands or the body opens.
    LaunchedEffect(turns.size, turns.lastOrNull()?.text, expanded) {
        // Keying on the last turn's text also catches a partial that grows without adding a turn.
        // A new key cancels a running scroll and restarts it toward the current maxValue.
        scroll.animateScrollTo(scroll.maxValue)
    }
    val expandLabel = if (expanded) {
        et("Plegar la transcripción", "Fold the transcript")
    } else {
        et("Ver la transcripción", "Show the transcript")
    }
    // The setting is read once and remembered without keys, so a change to it takes effect only
    // after this strip leaves composition.
    val reduced = LocalContext.current.let {
        remember { AppSettings.reducedMotion(it) }
    }
    // The strip exists only while there is at least one turn. With reduced motion it only fades;
    // otherwise it also slides by a third of its height.
    AnimatedVisibility(
        visible = turns.isNotEmpty(),
        modifier = modifier,
        enter = if (reduced) {
            fadeIn()
        } else {
            fadeIn() + slideInVertically { it / 3 }
        },
        exit = if (reduced) fadeOut() else fadeOut() + slideOutVertically { it / 3 },
    ) {
        // Under reduced motion, animateContentSize is left out, so folding and unfolding change
        // the height at once.
        Column(
            Modifier
                .fillMaxWidth()
                .testTag("meeting-live-in-note")
                .clip(RoundedCornerShape(16.dp))
                .background(palette.raised)
                .then(
                    if (reduced) Modifier else Modifier.animateContentSize(
                        animationSpec = WaTokens.Spring.smooth.spec(),
                    ),
                )
                .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The header row is the only place that toggles the fold, with a touch height of at
            // least 44dp.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable(onClickLabel = expandLabel) { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                NText(et("Transcripción", "Transcript"), 15, palette.text, FontWeight.SemiBold, maxLines = 1)
                NText(
                    et("entra en vivo a esta nota", "entering this note live"),
                    12,
                    palette.ter,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                Symbol(
                    if (expanded) "expand_less" else "expand_more",
                    22,
                    palette.sec,
                )
            }
            // Only the unfolded body attaches the scroll state, so that is where the rolling
            // effect above has visible content to move.
            if (expanded) {
                // Bounded scroll: a long meeting never pushes the note off
                // screen.
                Column(
                    Modifier
                        .heightIn(max = 168.dp)
                        .verticalScroll(scroll)
                        .padding(end = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    turns.forEach { LiveTurnRow(it) }
                }
            } else {
                // Folded, only the newest turn shows, capped at two lines. It may be the partial,
                // so the strip follows speech as it arrives.
                turns.lastOrNull()?.let { last ->
                    Box(Modifier.padding(end = 8.dp), contentAlignment = Alignment.TopStart) {
                        LiveTurnRow(last, lines = 2)
                    }
                }
            }
        }
    }
}

@Composable
private fun LiveTurnRow(turn: LiveTurn, lines: Int = Int.MAX_VALUE) {
    val palette = LocalNotesPalette.current
    // Channel 0 maps to the microphone lane and channel 1 to the others. Any other value, or null,
    // gets no icon, but the 18dp box is still drawn so the texts stay aligned.
    val lane = when (turn.channel) {
        0 -> "mic" to et("Tu micrófono", "Your microphone")
        1 -> "groups" to et("Los demás", "The others")
        else -> null
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Channel 0 is the user's microphone, channel 1 the other participants.
        Box(Modifier.size(18.dp).padding(top = 2.dp), contentAlignment = Alignment.TopStart) {
            lane?.let { (symbol, name) ->
                Box(Modifier.semantics {
                    contentDescription = name
                }) {
                    Symbol(symbol, 16, palette.sec)
                }
            }
        }
        Column(Modifier.weight(1f)) {
            // A partial is drawn in the tertiary colour and gets no timestamp, because its atMs is
            // borrowed from the previous turn.
            NText(
                turn.text,
                15,
                if (turn.partial) palette.ter else palette.text,
                maxLines = lines,
            )
            if (!turn.partial) {
                // captureTime formats the segment start, the same formatter the bar uses for
                // elapsed time.
                NText(
                    captureTime(turn.atMs),
                    11,
                    palette.ter,
                    mono = true,
                )
            }
        }
    }
}

/**
 * The lambda is remembered per context, so callers get the same instance across recompositions.
 * Each call forwards its MeetingAsk to CaptureService.ask with that context.
 */
@Composable
fun rememberMeetingAsk(): (MeetingAsk) -> Unit {
    val context = LocalContext.current
    return remember(context) { { what: MeetingAsk -> CaptureService.ask(context, what) } }
}

/**
 * This expects a palette that is already inverted, as the bar passes palette.inverse, and returns
 * its sec colour for the idle dot and the QUIET tone.
 */
fun miniQuietInk(inverse: NotesPalette): Color = inverse.sec
