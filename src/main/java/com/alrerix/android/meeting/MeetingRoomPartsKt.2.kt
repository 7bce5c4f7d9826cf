/*
 * Renders part of the meeting room screen: a tappable "Ask your AI" pill and a scrolling column of
 * transcript turns, followed by an optional live caption row and the room notes. RoomTurns reads
 * everything from MeetingRoomModel, including the turns, options.targetCode, the original flag,
 * the live line and its translation, the stage, captions and the paused state. It only forwards
 * act to RoomNotes. Scrolling is keyed to the turn count, so each new final turn moves the view to
 * the bottom.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Orb
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

// This file holds one section of the meeting room screen's composables: the
// "Ask your AI" chip and the scrollable list of room turns.
// Members used here but declared in other sections of the same class:
//   fun repeatsLastTurn(turns: List<RoomTurn>, line: String): Boolean
//   fun speakerIcon(model: MeetingRoomModel, micLouder: Boolean): String
//   @Composable fun micLouder(model: MeetingRoomModel): Boolean
//   @Composable private fun Turn(speaker: String, translated: String?, at: String?, color: Color, original: String?)
//   @Composable fun RoomNotes(model: MeetingRoomModel, act: (RoomAct) -> Unit, title: String? = null, modifier: Modifier = Modifier)
@Composable
private fun AskChip(onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    // One string serves both as the visible pill text and as the click label that accessibility
    // services announce.
    val orbLabel = et("Preg\u00fantale a tu IA", "Ask your AI")
    // Taller hit area of 40 around the pill's 32.
    Box(
        Modifier
            .height(40.dp)
            .clickable(onClickLabel = orbLabel, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Clip and border use the same rounded shape, so the raised background stays inside the
        // drawn outline.
        Row(
            Modifier
                .height(32.dp)
                .clip(RoundedCornerShape(WaTokens.Radius.R12))
                .background(p.raised)
                .border(1.dp, p.edge, RoundedCornerShape(WaTokens.Radius.R12))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S6),
        ) {
            Orb(16)
            NText(orbLabel, 13, p.sec, FontWeight.Medium, max = 1)
        }
    }
}

@Composable
fun RoomTurns(model: MeetingRoomModel, act: (RoomAct) -> Unit, modifier: Modifier = Modifier) {
    val p = LocalNotesPalette.current
    // Pin to the latest turn whenever the turn count changes.
    val scroll = rememberScrollState()
    // Keyed on size alone, so edits to an existing turn's text never rescroll. scrollTo jumps
    // straight to the position without animation.
    LaunchedEffect(model.turns.size) { scroll.scrollTo(scroll.maxValue) }
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .padding(start = 16.dp, end = 16.dp, top = WaTokens.Space.S6, bottom = 10.dp)
            .testTag("meeting-turns"),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Translating -> translation primary + original beneath; native -> one block.
        val targetCode = model.options.targetCode
        // True whenever any target language is set, even if some turns have no translation yet;
        // the elvis fallback below then shows their source text.
        val translating = targetCode != null
        for (r in model.turns) {
            // Example: with a target set and original on, translated "Hello" over text "Hola"
            // shows "Hello" with "Hola" beneath. With translated null, "Hola" is shown alone, and
            // the beneath slot is null so the text is never duplicated.
            Turn(
                if (r.mine) "mic" else "groups",
                (if (translating) r.translated else null) ?: r.text,
                r.at,
                p.text,
                if (translating && model.original && !r.translated.isNullOrBlank()) r.text else null,
            )
        }
        // Copied to a local so the isNullOrBlank check smart-casts it to a non-null String for
        // repeatsLastTurn and Turn.
        val live = model.liveLine
        // Suppress the live line once its utterance is already the newest final row (the same-line /
        // repeat guard); hidden while paused.
        if (model.stage == RoomStage.INSIDE && model.captions && !live.isNullOrBlank() &&
            !model.live.paused && !repeatsLastTurn(model.turns, live)
        ) {
            // The live row has no timestamp and uses the tertiary colour, which sets it apart from
            // the final turns drawn in p.text. Its icon comes from speakerIcon, based on whether
            // the mic is currently louder.
            Turn(
                speakerIcon(model, micLouder(model)),
                (if (translating) model.liveTranslated else null) ?: live,
                null,
                p.ter,
                if (translating && model.original && !model.liveTranslated.isNullOrBlank()) live else null,
            )
        }
        // Notes sit inside the scroll frame.
        RoomNotes(model, act)
    }
}
