/*
 * Composes the capture screen as one full-size row. A weighted main pane switches on the current
 * page to show menus, meeting flows, dictation, transcription sheets and other surfaces, and every
 * choice is reported back as a string action through onAction. The Meeting page picks a look from
 * the shared MeetingBus state, the capture snapshot and a timed room-opening flag. An options
 * sheet is layered over any page when one is selected, and tablets get a side inspector unless the
 * view is expanded.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.RepeatedFiles
import com.alrerix.android.meeting.MeetingBus
import com.alrerix.android.meeting.VirtualMeeting

/**
 * The only state held here is the produced room-opening flag and remembered lookups. Every user
 * intent leaves as a string such as "back", "route:<name>" or "open-recording", so the caller owns
 * navigation and all state changes.
 */
@Composable
private fun captureSurfaceBody(
    isTablet: Boolean,
    state: CaptureViewState,
    onDismiss: () -> Unit,
    topBar: @Composable () -> Unit,
    onAction: (String) -> Unit,
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    onNavigate: (String) -> Unit,
    palette: NotesPalette,
) {
    // Top alignment pins both the main pane and the optional tablet panel to the top edge.
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // weight(1f) gives the main pane all the width left after the tablet side panel, or the
        // full width when there is no panel.
        Box(
            Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Most pages draw topBar first. Dictation, Meeting, Interrupted, Finished, Batch,
            // Recordings, Read, Translate and Screen instead draw their own full surfaces without
            // it.
            when (state.page) {
                CapturePage.Menu -> {
                    topBar()
                    // A library route is sent by its name, so a route named X becomes the action
                    // "route:X".
                    CaptureMenu(
                        onBack = { onAction("back") },
                        onOpenLibrary = { route -> onAction("route:${route.name}") },
                        onOpenRecorder = { onAction("recordings") },
                        captureCount = captureMenuCount(model.snapshot),
                        // Only offered while a capture is running or paused.
                        onOpenRecording = if (item?.running == true || item?.paused == true) {
                            { onAction("open-recording") }
                        } else {
                            // With no session item, the safe calls yield null, which is not equal
                            // to true, so the entry is hidden as well.
                            null
                        },
                    )
                }
                CapturePage.Notice -> {
                    topBar()
                    // The sheet has a fixed height of 330 dp, and dismissing it sends the same
                    // "back" action as the menu's back button.
                    HalfSheet(
                        onDismiss = { onAction("back") },
                        height = 330.dp,
                        content = { noticeSheetContent(onAction, palette, state) },
                    )
                }
                // All nine meeting setup steps share one start sheet, which is given the whole
                // view state.
                CapturePage.MeetingKind,
                CapturePage.MeetingLink,
                CapturePage.MeetingReview,
                CapturePage.MeetingOtherApp,
                CapturePage.MeetingNoLink,
                CapturePage.MeetingBusy,
                CapturePage.MeetingOpenAlready,
                CapturePage.MeetingInApp,
                CapturePage.MeetingShared -> {
                    topBar()
                    MeetingStartSheet(state, onAction)
                }
                CapturePage.Dictation -> {
                    DictationSurface(model, item, state, onAction, onNavigate)
                }
                CapturePage.Meeting -> {
                    // collectAsState recomposes this branch whenever MeetingBus.state changes, and
                    // its open flag feeds hostOpen below.
                    val meetingLive by MeetingBus.state.collectAsState()
                    // A virtual meeting whose capture was cut off by a killed process.
                    val recovered = model.snapshot.items.firstOrNull {
                        // The first matching item wins. Trashed rows are skipped, and
                        // virtualMeeting decides whether the item counts.
                        it.row.pause == "PROCESS_DIED" && !it.row.trashed && virtualMeeting(it)
                    }
                    // produceState restarts its producer whenever meetingRoomOpenedAt changes. Its
                    // initial value is true for any positive timestamp, before the age has been
                    // checked.
                    val roomOpening by produceState(
                        initialValue = state.meetingRoomOpenedAt > 0L,
                        key1 = state.meetingRoomOpenedAt,
                        producer = {
                            if (state.meetingRoomOpenedAt > 0L) {
                                // For example, a room opened 1,000 ms ago gives an age of 1,000,
                                // which is true whenever the window is at least that long. A
                                // timestamp in the future gives a negative age and false.
                                value = System.currentTimeMillis() - state.meetingRoomOpenedAt in
                                        0L..MEETING_ROOM_OPENING_MS
                                // The producer polls every 250 ms, so the flag turns false within
                                // about a quarter second after the window ends and the loop stops.
                                // The coroutine is also cancelled if the key changes or this
                                // branch leaves composition.
                                while (value) {
                                    kotlinx.coroutines.delay(250L)
                                    val age = System.currentTimeMillis() - state.meetingRoomOpenedAt
                                    value = age in 0L..MEETING_ROOM_OPENING_MS
                                }
                            } else value = false
                        },
                    )
                    // hostOpen is true when either the bus state or VirtualMeeting reports an open
                    // meeting.
                    when (
                        meetingPageLook(
                            sessionItem = item != null,
                            selected = state.selectedId,
                            hasCaptures = model.snapshot.items.isNotEmpty(),
                            recovered = recovered != null,
                            hostOpen = meetingLive.open || VirtualMeeting.open,
                            roomOpening = roomOpening,
                        )
                    ) {
                        // RECOVERED shows the interrupted-capture surface for the recovered
                        // snapshot item rather than the session item.
                        MeetingPageLook.RECOVERED -> InterruptedSurface(model, recovered, onAction)
                        MeetingPageLook.VIRTUAL -> VirtualMeetingWaiting(
                            meetingLive,
                            onAction,
                        )
                        // LOADING draws only an empty box in the raised palette colour.
                        MeetingPageLook.LOADING -> Box(
                            Modifier.fillMaxSize().background(palette.raised),
                        )
                        // The service state is passed only when its sessionId is non-null and
                        // matches the session item's row id. Otherwise a fresh default
                        // CaptureServiceState is passed, so another session's service data never
                        // reaches this surface.
                        MeetingPageLook.IN_PERSON -> MeetingSurface(
                            item = item,
                            state = state,
                            onAction = onAction,
                            onNavigate = onNavigate,
                            liveTranscript = model.live,
                            service = (
                                model.service
                                    .takeIf { it.sessionId != null && it.sessionId == item?.row?.id }
                                    ?: com.alrerix.android.capture.CaptureServiceState()
                                ),
                        )
                    }
                }
                CapturePage.Interrupted -> {
                    InterruptedSurface(model, item, onAction)
                }
                CapturePage.Finished -> {
                    FinishedSurface(model, item, state, onAction)
                }
                CapturePage.Background -> {
                    topBar()
                    CaptureMiniOverlay(
                        item = item,
                        onAction = onAction,
                        noteTitle = model.noteTitle,
                        captionTarget = state.target,
                        silentMic = micSilentFor(model.service, item),
                    )
                    // Keyed on the snapshot, so captureNotices runs again only when the snapshot
                    // changes.
                    val notices = remember(model.snapshot) { captureNotices(model.snapshot) }
                    // active is true only while a session item exists.
                    CaptureBriefNotice(notices, onAction, active = item != null)
                }
                CapturePage.File,
                CapturePage.Link,
                CapturePage.Retranscribe -> {
                    topBar()
                    TranscriptionSheet(
                        item = item,
                        state = state,
                        onAction = onAction,
                        onNavigate = onNavigate,
                        busy = model.busy,
                        // Earlier captures of the same file; only looked up on the File page.
                        repeat = remember(item, model.snapshot, state.page) {
                            // Yields null on the Link and Retranscribe pages or when there is no
                            // item. Otherwise the item's row is checked against the rows of every
                            // snapshot item.
                            item
                                ?.takeIf { state.page == CapturePage.File }
                                ?.let {
                                    RepeatedFiles.pending(
                                        it.row,
                                        model.snapshot.items.map { item -> item.row },
                                    )
                                }
                        },
                        notes = model.noteTitles,
                    )
                }
                CapturePage.Batch -> {
                    BatchSurface(model, state, onAction)
                }
                CapturePage.Recordings -> {
                    RecordingsSurface(model, state, onAction)
                }
                CapturePage.Read, CapturePage.Translate -> {
                    ReadingSurface(model, item, state, onAction, onNavigate)
                }
                CapturePage.Screen -> {
                    ScreenTranslationSurface(state, onAction)
                }
                CapturePage.Activity -> {
                    // On the Activity page the main pane shows only the top bar.
                    topBar()
                }
            }
            // Drawn after the page content in the same Box, so the sheet is layered above it.
            if (state.sheet != CaptureSheet.None) {
                CaptureOptionsSheet(model, item, state, onAction, onNavigate)
            }
        }
        // The side panel appears only on tablets when the view is not expanded, and onDismiss is
        // used only here.
        if (isTablet && !state.expanded) TabletSidePanel({
            CaptureInspector(model, item, state, onAction)
        }, onDismiss)
    }
}
