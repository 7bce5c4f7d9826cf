/*
 * Picks the bottom-docked bar from the capture row's kind and the shared open flag in MeetingBus,
 * and recomposes when either collected flow emits. The live-meeting branch stacks the optional
 * transcript above the meeting bar. The other branches pass the caller's action callback through,
 * so taps are handled by the caller.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.meeting.MeetingBus
import com.alrerix.android.meeting.MeetingRoomActivity
import org.json.JSONArray

/**
 * Mini overlay docked at the bottom of the screen for a running capture.
 * An open live meeting shows the meeting mini bar (with the live in-note
 * transcript when [inNote]); other meetings show the capture mini bar, and
 * everything else shows the dictation bar.
 */
@Composable
fun CaptureMiniOverlay(
    item: CaptureItem?,
    action: (String) -> Unit,
    noteTitle: String = "",
    target: String? = null,
    micSilent: Boolean = false,
    inNote: Boolean = false,
) {
    // With no capture item the composable returns before collecting any state, so nothing is
    // drawn.
    val capture = item ?: return
    // This is collected before branching, so a change in the open flag moves the overlay to
    // another branch on the next recomposition.
    val meetingState by MeetingBus.state.collectAsState()
    Box(Modifier.fillMaxSize()) {
        // The kind check is an exact, case-sensitive string match. A meeting whose state is not
        // open falls through to the CaptureMiniBar branch.
        if (capture.row.kind == "MEETING" && meetingState.open) {
            // This is collected only inside the live branch, so the stream is observed only while
            // the meeting bar is composed.
            val liveSeg by LiveMeetingStream.display.collectAsState()
            val ctx = LocalContext.current
            // Stored segments of this meeting; unparsable JSON yields an empty array.
            val segments = remember(capture.row.segments) {
                // Parsing is keyed on the raw segments string, so it runs again only when that
                // string changes.
                runCatching { org.json.JSONArray(capture.row.segments) }
                    .getOrElse { org.json.JSONArray() }
            }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 92.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The transcript comes first in the column, so it sits above the bar with 8 dp
                // between them.
                if (inNote) {
                    MeetingLiveInNote(
                        capture.row.id,
                        segments,
                        liveSeg,
                    )
                }
                // Tapping the bar calls bringBack with the context read above. The action callback
                // is not used in this branch.
                MeetingMiniBar(
                    meetingState,
                    capture.row.duration,
                    capture.paused,
                    onAsk = rememberMeetingAsk(),
                ) { MeetingRoomActivity.bringBack(ctx) }
            }
        } else if (capture.row.kind == "MEETING") {
            CaptureMiniBar(
                capture,
                action,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 92.dp),
                noteTitle,
            )
        } else {
            // Any kind other than MEETING lands here, and only this bar receives target and
            // micSilent.
            DictationBar(capture, target, action, Modifier.align(Alignment.BottomCenter), micSilent)
        }
    }
}
