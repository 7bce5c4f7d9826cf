/*
 * Hosts a meeting room as a Compose screen that rebuilds its model from the capture service's
 * state and the activity's own fields on every recomposition. The call video is an Android view
 * made by attach, tied to the current engine, and is the only thing shown in picture-in-picture.
 * Otherwise the room screen, its notice bar and sheets, an optional assistant sheet and the in-app
 * notice host are stacked in one Box, with all room actions routed through act.
 */
package com.alrerix.android.meeting

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NoticeHost

class MeetingRoomActivity : ComponentActivity() {

    /** Viewer volume state, provided to the room through LocalRoomLevels. */
    private val levels = RoomLevels()

    /** The meeting link for the room's notices and the in-room ask-AI panel. */
    private lateinit var link: MeetingLink

    /**
     * Links the room to a capture session; while null, the elapsed time passed to the model stays
     * 0.
     */
    var recordingId: String? = null

    @Composable
    private fun roomContent() {
        // The theme is read in composition so the cover colour follows it.
        val cover = LocalNotesPalette.current.canvas.toArgb()
        val state by CaptureService.state.collectAsState()
        ownVersion // read so that changes recompose the room
        // Read once so the key and the view factory below see the same engine in this composition.
        val engineNow = engine

        // Elapsed time counts only while the capture session is this room's recording.
        val model = model(
            state.elapsed.takeIf {
                // Both ids must be non-null and equal: sessionId "a" with recordingId "a" passes
                // state.elapsed through, while "a" with "b", or both null, gives 0L.
                state.sessionId != null && state.sessionId == recordingId
            } ?: 0L
        )

        if (inPip) {
            // In the mini window only the call view is shown; no controls.
            if (engineNow != null) key(engineNow) {
                AndroidView(factory = { _: Context -> attach(engineNow, cover) }, modifier = Modifier)
            }
            // Returning here skips the LocalRoomLevels provider, the notice host and the assistant
            // sheet while in the mini window.
            return
        }

        CompositionLocalProvider(LocalRoomLevels provides levels) {
        Box {
            MeetingRoomScreen(
                model = model,
                onAct = ::act,
                videoView = { modifier ->
                    if (engineNow != null) key(engineNow) {
                        AndroidView(factory = { _: Context -> attach(engineNow, cover) }, modifier = modifier)
                    }
                },
                noticeBar = { modifier ->
                    MeetingNoticeSlot(model.notice, link.platform, ::act, modifier)
                },
                sheets = {
                    MeetingRoomSheets(model = model, onAct = ::act)
                },
            )

            // Rendered after the room screen so it stacks over it.
            if (askingAi) {
                MeetingAssistantSheet(
                    link = link,
                    onDismiss = { askingAi = false },
                    onOpenAppAsk = { VirtualMeeting.noteToOpen = it; toApp(VirtualMeeting.AppAsk.NOTE) },
                    topSlot = {
                        MeetingNoticeSlot(
                            model.notice,
                            link.platform,
                            {
                                // For actions that closesAiFirst accepts, the assistant sheet is
                                // closed before act runs.
                                if (closesAiFirst(it)) askingAi = false
                                act(it)
                            },
                            keyboardOpen = keyboardOpen(),
                        )
                    },
                )
            }

            NoticeHost(
                InAppNotices.host,
                modifier = if (askingAi) {
                    // With the assistant sheet open, notices move to the top, below the
                    // safe-drawing insets plus 88dp; otherwise they sit 96dp above the bottom.
                    Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 88.dp)
                } else {
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)
                },
            )
        }
        }
    }

}
