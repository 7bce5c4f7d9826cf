/*
 * Renders the two full-screen covers shown while joining a meeting, both driven by the model's
 * entry progress and a caller-supplied clock value. WaitingRoom passes visible = entry != null to
 * its cover, then shows entry steps, a clock and the mic meter when entry exists, or the time
 * waited since waitingSinceMs when it does not. OpeningCover shows an opening title, a hint and an
 * indeterminate bar before entry starts, switches to steps and a clock once it does, and hands a
 * FAILED step to FailedEntry. All elapsed-time text is computed from now, so it only advances when
 * callers recompose with a newer value.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

@Composable
fun WaitingRoom(model: MeetingRoomModel, act: (RoomAct) -> Unit, now: Long) {
    val palette = LocalNotesPalette.current
    // Read once, so every null check below sees the same entry value within one composition.
    val progress = model.entry
    CenteredCover(visible = progress != null, modifier = Modifier.testTag("meeting-lobby")) {
        BrandRing()
        NText(
            et("Esperando que te admitan", "Waiting to be let in"),
            size = 16,
            color = palette.text,
            weight = FontWeight.SemiBold,
            align = TextAlign.Center,
        )
        if (progress != null) {
            EntrySteps(
                progress.step,
                model.platform,
                Modifier.padding(vertical = WaTokens.Space.s4),
            )
        }
        NText(
            et(
                "Quien organiza tiene que dejarte entrar.",
                "The organizer has to let you in.",
            ),
            size = 13,
            color = palette.ter,
            align = TextAlign.Center,
        )
        // The name line appears only when the entry carries a name.
        progress?.name?.let { EntryName(it) }
        // The entry's own clock takes priority; the waitingSinceMs fallback is used only without
        // an entry, and -1 there means no start time, so nothing is shown.
        if (progress != null) {
            EntryClock(progress, now)
        } else if (model.waitingSinceMs != -1L) {
            // For example, waitingSinceMs = 1000 and now = 126000 give 125 seconds, shown as
            // "02:05".
            val waited = waitedFor(model.waitingSinceMs, now)
            NText(
                et("Llevas {0} esperando", "Waiting for {0}", waited),
                size = 13,
                color = palette.sec,
                align = TextAlign.Center,
                live = true,
                modifier = Modifier.testTag("meeting-waiting-time"),
            )
        }
        // This reads model.entry directly, which is the same value as progress, so the meter
        // follows the clock branch above.
        if (model.entry != null) MicMeter(model, 8, showBar = true, showLevel = true)
        RoomNotes(model, act, modifier = Modifier.padding(top = WaTokens.Space.s4))
    }
}

/** Formats the time since [sinceMs] as minutes and seconds, never below zero. */
fun waitedFor(sinceMs: Long, now: Long): String {
    // A start later than now clamps to 0 and shows "00:00"; minutes are not capped, so 3700
    // seconds give "61:40".
    val seconds = (now - sinceMs).coerceAtLeast(0L) / 1000L
    return String.format("%02d:%02d", seconds / 60L, seconds % 60L)
}

@Composable
fun OpeningCover(model: MeetingRoomModel, now: Long = 0L, act: (RoomAct) -> Unit = {}) {
    val palette = LocalNotesPalette.current
    val progress = model.entry
    val service = platformName(model.platform)
    CenteredCover(
        visible = progress != null,
        modifier = Modifier
            .testTag("meeting-opening")
            .then(
                if (progress != null || model.again == EntryAgain.ROOM) {
                    // Empty pointer input on the cover while entering or asking again.
                    Modifier.pointerInput(Unit) {}
                } else {
                    Modifier
                },
            ),
    ) {
        BrandRing()
        // This check runs before the title, and the early return also skips the steps, clock,
        // meter and progress bar.
        if (progress?.step == EntryStep.FAILED) {
            // A failed entry shows its own screen instead.
            FailedEntry(model, act)
            return@CenteredCover
        }
        NText(
            if (progress == null) {
                et("Abriendo {0}", "Opening {0}", service)
            } else {
                et("Entrando a {0}", "Joining {0}", service)
            },
            size = 16,
            color = palette.text,
            weight = FontWeight.SemiBold,
            modifier = Modifier.testTag("meeting-opening-title"),
            align = TextAlign.Center,
        )
        if (progress == null) {
            // Before any entry progress exists, again == ROOM selects the "keeps asking" line; any
            // other value gets the generic wait hint.
            val line = if (model.again == EntryAgain.ROOM) {
                et(
                    "{0} todavía no acepta la entrada. Alrerix la vuelve a pedir, no tienes que hacer nada.",
                    "{0} has not let you in yet. Alrerix keeps asking for you, there is nothing you need to do.",
                    service,
                )
            } else {
                et(
                    "Puede tardar unos segundos.",
                    "It can take a few seconds.",
                )
            }
            NText(
                line,
                size = 13,
                color = palette.ter,
                align = TextAlign.Center,
                modifier = Modifier.testTag("meeting-opening-line"),
            )
        } else {
            EntrySteps(progress.step, model.platform, Modifier.padding(vertical = WaTokens.Space.s4))
            if (progress.step == EntryStep.ASK) {
                progress.name?.let { EntryName(it) }
            }
            // All four conditions must hold. sinceMs < 0 is excluded as an unset start. For
            // example, sinceMs = 10000 and now = 41000 give 31000, which is at least 30000, so the
            // slow-platform line shows.
            if (
                progress.refused &&
                progress.step == EntryStep.ASK &&
                progress.sinceMs >= 0L &&
                now - progress.sinceMs >= 30_000L
            ) {
                // Refused asks for 30 seconds or more: say the platform is slow to admit guests.
                NText(
                    et(
                        "{0} tarda en dejar pasar a los invitados.",
                        "{0} takes a while to let guests in.",
                        service,
                    ),
                    size = 13,
                    color = palette.ter,
                    align = TextAlign.Center,
                    modifier = Modifier.testTag("meeting-opening-line"),
                )
            }
            // No clock while opening or on audio.
            if (progress.step != EntryStep.OPEN && progress.step != EntryStep.AUDIO) {
                // The clock is drawn for every step except OPEN and AUDIO, including FAILED, but
                // that step never reaches here because of the early return.
                EntryClock(progress, now)
            }
            // During ASK, the meter appears only after the entry reports a measured mic.
            if (progress.step == EntryStep.ASK && progress.micMeasured) {
                MicMeter(model, 8, showBar = true, showLevel = true)
            }
        }
        // The indeterminate bar belongs only to the pre-entry state and disappears once entry
        // progress exists.
        if (progress == null) {
            androidx.compose.material3.LinearProgressIndicator(
                modifier = Modifier
                    .padding(top = WaTokens.Space.s4)
                    .width(120.dp)
                    .clip(CircleShape)
                    .testTag("meeting-opening-progress"),
                color = palette.primary,
                trackColor = palette.alt,
            )
        }
    }
}
