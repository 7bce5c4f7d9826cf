/*
 * Renders the capture screen and picks a layout from the available width: at 840dp or wider it
 * shows the tablet workspace, otherwise a crossfade between one full-screen page at a time. Every
 * user intent leaves through the `action` string callback, and edits leave through `change`. The
 * compact navigation read from the composition is wrapped so that its search, assistant and
 * settings entries send "back" first and then call the outer handler. The wrapper is then provided
 * to everything below it.
 */
package com.alrerix.android.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import kotlin.collections.setOf
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.RepeatedFiles
import com.alrerix.android.meeting.MeetingBus
import com.alrerix.android.meeting.VirtualMeeting
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import kotlin.math.max
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.alrerix.android.audio.ChunkedDictationRecorder
import kotlinx.coroutines.flow.collectLatest
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.pluralStringResource
import com.alrerix.android.capture.TranscribeCredits
import android.content.Context
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.draw.drawBehind
import com.alrerix.android.capture.CaptureServiceState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset
import androidx.compose.foundation.border
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.ui.text.font.FontStyle
import android.app.Activity
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffect
import com.alrerix.android.meeting.repeatsLastTurn
import com.alrerix.android.capture.CaptureAlerts
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.meeting.MeetingLive
import com.alrerix.android.meeting.meetingTruth
import androidx.compose.foundation.layout.PaddingValues
import com.alrerix.android.diagnostics.ExitCause
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.horizontalScroll
import androidx.compose.ui.platform.LocalConfiguration
import com.alrerix.android.local.CaptureRow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.style.TextOverflow
import com.alrerix.android.net.ClientFailure
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.meeting.MeetingRoomActivity
import androidx.compose.ui.semantics.role
import android.text.format.Formatter
import androidx.compose.foundation.layout.ColumnScope
import com.alrerix.android.capture.LinkAudio
import com.alrerix.android.capture.WavAudio
import androidx.compose.foundation.layout.FlowRow
import com.alrerix.android.capture.CopyProgress
import com.alrerix.android.capture.PlanLink
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.wrapContentHeight
import com.alrerix.android.capture.cancelledDeletesAt
import com.alrerix.android.capture.transcribingAudio
import com.alrerix.android.capture.cancelledKept
import java.util.Locale
import androidx.compose.material3.Slider
import androidx.compose.material3.OutlinedTextField
import com.alrerix.android.capture.SpeakerCount
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.setValue
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.flows.tr
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import com.alrerix.android.capture.CaptureUiSnapshot

@Composable
fun CaptureSurface(
    model: CaptureSurfaceModel,
    state: CaptureViewState,
    action: (String) -> Unit,
    change: (String, String) -> Unit = { _, _ -> },
    background: @Composable () -> Unit = {},
    module: Int = 0,
    assistant: (@Composable () -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    // Matches the item whose row id equals `state.selectedId`, and is null when nothing is
    // selected or the id is absent from the snapshot.
    val selected = model.snapshot.items.find { it.row.id == state.selectedId }
    val compactNavigation = LocalCompactNavigation.current
    // Keyed on the outer navigation and `action`, so the wrapper is rebuilt only when either
    // changes and not on every recomposition.
    val navigation = remember(compactNavigation, action) {
        CompactNavigation(
            { moduleId -> action("module:$moduleId") },
            { action("account") },
            { action("activity") },
            { action("back"); compactNavigation.search() },
            { action("back"); compactNavigation.assistant() },
            { action("route:Dictate") },
            { action("menu") },
            compactNavigation.captureInNote,
            compactNavigation.jobs,
            compactNavigation.focus,
            compactNavigation.noteCapture,
            compactNavigation.readAloud,
            compactNavigation.recordings,
            compactNavigation.toggleFocus,
            { action("back"); compactNavigation.settings() },
            compactNavigation.attention,
            compactNavigation.drawer,
        )
    }
    // Back closes an open sheet first, otherwise steps back.
    val dismiss = remember(action, state) {
        { action(if (state.sheet != CaptureSheet.None) "dismiss-sheet" else "back") }
    }
    // The lambda is remembered with `state` as a key, so each new state yields a callback that
    // checks the current sheet rather than a stale one.
    BackHandler(onBack = dismiss)
    BoxWithConstraints(Modifier
        .fillMaxSize()
        .background(p.raised)
        .testTag("capture-${state.page.name.lowercase()}")) {
        // Descendants, including the list header below, read this wrapped navigation instead of
        // the one supplied from above.
        CompositionLocalProvider(LocalCompactNavigation provides navigation) {
        // At 840dp and wider the two-pane tablet workspace is shown.
        val wide = maxWidth >= 840.dp
        TabletOr(wide, module) {
            if (wide) {
                CaptureTabletWorkspace(
                    state = state,
                    model = model,
                    detailAssistant = assistant,
                    selectedItem = selected,
                    onAction = action,
                    onEdit = change,
                )
            } else {
        // The crossfade key is chosen by the first condition that holds, in order: page, then
        // searching, then parked page, then sheet. For example, a state that is searching and also
        // has a sheet open yields "search".
        Crossfade(
            targetState = when {
                state.page != CapturePage.Menu -> "home"
                state.searching -> "search"
                state.parkedPage != null -> "parked"
                state.sheet != CaptureSheet.None -> "sheet"
                else -> "list"
            },
            animationSpec = tween(200), label = "page",
        ) { page ->
            when (page) {
                "home" -> Box(Modifier.fillMaxSize()) {
                    background()
                    PageHost(model, state, Modifier.fillMaxSize(), action, change)
                }
                "sheet" -> if (assistant != null) {
                    // The scaffold's back arrow closes only the sheet, matching what the system
                    // back does while a sheet is open.
                    SubPageScaffold(p, stringResource(R.string.assistant_title), onBack = { action("dismiss-sheet") }) {
                        assistant()
                    }
                } else PageHost(model, state, Modifier.fillMaxSize(), action, change)
                "list" -> {
                    val listNavigation = LocalCompactNavigation.current
                    Column(Modifier.fillMaxSize()) {
                        PageHeader(
                            title = stringResource(R.string.nav_home),
                            leading = Triple(
                                if (hasCompactNavigation(listNavigation)) PodIcon.Menu else PodIcon.ArrowLeft,
                                if (hasCompactNavigation(listNavigation)) R.string.action_open_menu else R.string.action_back,
                            ) {
                                // The leading button's icon, label and click all depend on the
                                // same check, so they stay consistent: menu opens the compact
                                // menu, arrow sends "back".
                                if (hasCompactNavigation(listNavigation)) openCompactMenu(listNavigation) else action("back")
                            },
                        )
                        // Weight 1 gives the workspace all the height left under the header.
                        PageHost(model, state, Modifier.weight(1f), action, change, header = false)
                    }
                }
                else -> {
                    // The parked page reuses the whole model with only the page and its title
                    // replaced. The title is null when `pageTitles` has no entry for that page.
                    val parkedModel = model.copy(
                        page = checkNotNull(state.parkedPage),
                        pageTitle = model.pageTitles[state.parkedPage],
                    )
                    Column(Modifier.fillMaxSize()) {
                        PageHost(parkedModel, state, Modifier.weight(1f), action, change)
                    }
                }
            }
        }
            }
        }
        }
    }
}

const val CAPTURE_HINTS = "alrerix-capture-hints"
const val SPEAKERS_SEEN = "speakersSeen"
private const val DORMANT_CAPTURE_OPTIONS = false
/**
 * 80,000,000 nanoseconds is 80 ms.
 */
private const val WAVE_STEP_NANOS = 80_000_000L
/**
 * 250,000,000 nanoseconds is 250 ms.
 */
private const val WAVE_REST_NANOS = 250_000_000L
/** How long after the meeting room was opened the Meeting page keeps its opening look. */
private const val MEETING_ROOM_OPENING_MS = 20_000L

/*
 * Composes the capture screen as one full-size row. A weighted main pane switches on the current
 * page to show menus, meeting flows, dictation, transcription sheets and other surfaces, and every
 * choice is reported back as a string action through onAction. The Meeting page picks a look from
 * the shared MeetingBus state, the capture snapshot and a timed room-opening flag. An options
 * sheet is layered over any page when one is selected, and tablets get a side inspector unless the
 * view is expanded.
 */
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
    onNavigate: (String, String) -> Unit,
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
                        onDismiss = { onAction("back") },
                        onRoute = { route -> onAction("route:${route.name}") },
                        onRecordings = { onAction("recordings") },
                        recordings = captureMenuCount(model.snapshot),
                        // Only offered while a capture is running or paused.
                        onDictate = if (item?.running == true || item?.paused == true) {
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
                        it.row.pause == "PROCESS_DIED" && !it.row.trashed && it.virtualMeeting()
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
                                value = SystemClock.elapsedRealtime() - state.meetingRoomOpenedAt in
                                        0L..MEETING_ROOM_OPENING_MS
                                // The producer polls every 250 ms, so the flag turns false within
                                // about a quarter second after the window ends and the loop stops.
                                // The coroutine is also cancelled if the key changes or this
                                // branch leaves composition.
                                while (value) {
                                    kotlinx.coroutines.delay(250L)
                                    val age = SystemClock.elapsedRealtime() - state.meetingRoomOpenedAt
                                    value = age in 0L..MEETING_ROOM_OPENING_MS
                                }
                            } else value = false
                        },
                    )
                    // hostOpen is true when either the bus state or VirtualMeeting reports an open
                    // meeting.
                    when (
                        meetingPageLook(
                            found = item != null,
                            selected = state.selectedId,
                            loaded = model.snapshot.items.isNotEmpty(),
                            recoveredVirtual = recovered != null,
                            roomOpen = meetingLive.open || VirtualMeeting.open,
                            opening = roomOpening,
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
                            action = onAction,
                            change = onNavigate,
                            live = model.live,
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
                        action = onAction,
                        noteTitle = model.noteTitle,
                        target = state.target,
                        micSilent = model.service.micSilentFor(item),
                    )
                    // Keyed on the snapshot, so captureNotices runs again only when the snapshot
                    // changes.
                    val notices = remember(model.snapshot) { captureNotices(model.snapshot) }
                    // active is true only while a session item exists.
                    CaptureBriefNotice(notices, onAction, raised = item != null)
                }
                CapturePage.File,
                CapturePage.Link,
                CapturePage.Retranscribe -> {
                    topBar()
                    TranscriptionSheet(
                        item = item,
                        state = state,
                        action = onAction,
                        change = onNavigate,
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
                        noteTitles = model.noteTitles,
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


/*
 * Lays out one header row that reports every tap through a single string-keyed callback, so the
 * caller tells "back", "minimize" and "options" apart by the string it receives.
 */
// Header of the capture surface: its back or minimize icon, title, optional
// subtitle with a recording dot, and an optional options icon.
@Composable
fun CaptureHeader(
    title: String,
    action: (String) -> Unit,
    minimize: Boolean = false,
    options: Boolean = true,
    subtitle: String? = null,
    recording: Boolean = true
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(58.dp).padding(start = 4.dp, top = 8.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The click lambda is remembered with action and minimize as keys, so recompositions reuse
        // it until either changes. Flipping minimize rebuilds it to send "minimize" instead of
        // "back", while the description stays the Back text in both modes.
        TouchIcon(
            name = if (minimize) "keyboard_arrow_down" else "arrow_back",
            description = ct(C.Back),
            color = LocalNotesPalette.current.text,
            onClick = remember(action, minimize) { { action(if (minimize) "minimize" else "back") } }
        )
        // Weight 1f gives the title column all width left over by the side items, so its centred
        // text sits between them.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            NText(title, size = 15, weight = FontWeight.SemiBold, align = TextAlign.Center)
            if (subtitle != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The dot uses the err colour while recording, which is the default, and
                    // otherwise the same ter colour as the subtitle text.
                    Box(Modifier.size(7.dp).clip(CircleShape).background(if (recording) LocalNotesPalette.current.err else LocalNotesPalette.current.ter))
                    NText(subtitle, size = 12, color = LocalNotesPalette.current.ter)
                }
            }
        }
        if (options) {
            // Only action is a key here, since the "options" string never depends on minimize.
            TouchIcon("tune", ct(C.Options), onClick = remember(action) { { action("options") } })
        } else {
            // Reserving 48dp when there is no options icon keeps the weighted title column from
            // widening to the right edge.
            Spacer(Modifier.width(48.dp))
        }
    }
}

/*
 * Draws a bar waveform of the voice level during capture, plus a monospaced elapsed-time label.
 * CaptureWaveform keeps a rolling list of bar heights. Each meter emission from
 * ChunkedDictationRecorder drops the oldest bar, appends the current level, then animates a
 * leftward shift of up to one bar step over the measured gap between samples. The Canvas reads the
 * bars and the shift to place every bar. TimeLabel renders captureTime's text for a number of
 * seconds.
 */
@Composable
fun CaptureWaveform(
    live: Boolean = false,
    count: Int = 24,
    color: Color = LocalNotesPalette.current.primary,
) {
    val palette = LocalNotesPalette.current
    val reducedMotion = LocalReducedMotion.current
    val meter = ChunkedDictationRecorder.meter
    val level = rememberVoiceLevel(live, meter)
    // Starts with count zero-height bars and is rebuilt whenever count changes.
    val bars = remember(count) { mutableStateListOf<Float>().apply { repeat(count) { add(0f) } } }
    val shift = remember { mutableFloatStateOf(0f) }
    // Restarts whenever live, count or reducedMotion changes, always resetting shift to 0 first.
    LaunchedEffect(live, count, reducedMotion) {
        shift.floatValue = 0f
        if (!live) return@LaunchedEffect
        var lastSampleNanos = 0L
        // collectLatest cancels an unfinished drift loop when a new sample arrives, so each sample
        // restarts the shift from 0.
        ChunkedDictationRecorder.meter.collectLatest {
            if (bars.isNotEmpty()) {
                bars.removeAt(0)
                bars.add(level.value)
            }
            shift.floatValue = 0f
            if (reducedMotion) return@collectLatest
            val start = withFrameNanos { it }
            // The first sample has no previous timestamp, so interval is 0 and no drift runs;
            // samples 50 ms apart give 50_000_000 ns.
            val interval = if (lastSampleNanos == 0L) 0L else start - lastSampleNanos
            lastSampleNanos = start
            if (interval <= 0L) return@collectLatest
            // Drift the bars one step left until the next sample is expected.
            while (true) {
                // For example, 25 ms into a 50 ms interval gives progress 0.5, which is 3.5 dp at
                // a 7 dp step.
                val progress = (withFrameNanos { it } - start).toFloat() / interval
                shift.floatValue = progress.coerceAtMost(1f)
                if (progress >= 1f) break
            }
        }
    }
    Canvas(
        modifier = Modifier
            .size(width = (count * 7 - 3).dp, height = 28.dp)
            .clipToBounds()
            .clearAndSetSemantics {},
    ) {
        val step = 7.dp.toPx()
        val offsetX = shift.floatValue * step
        // While drifting, an extra bar at the current level enters from the right; clipToBounds
        // hides whatever overflows the edges.
        val visible = if (live && !reducedMotion) count + 1 else count
        repeat(visible) { index ->
            val raw = if (index == count) level.value else bars[index]
            val norm = raw.coerceIn(0f, 1f)
            // Heights run from 4 to 28 dp and are centred vertically; norm 0.5 gives 16 dp with a
            // 6 dp top offset.
            val height = 4f + norm * 24f
            val barColor = if (live) color else palette.edge2
            drawRoundRect(
                color = barColor,
                topLeft = Offset(index * step - offsetX, (28f - height).dp.toPx() / 2f),
                size = Size(4.dp.toPx(), height.dp.toPx()),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        }
    }
}

@Composable
private fun TimeLabel(totalSeconds: Long, fontSize: Int = 48, color: Color = LocalNotesPalette.current.text) {
    Text(
        text = captureTime(totalSeconds),
        color = color,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = GeistMono,
        letterSpacing = (-fontSize * 0.03).sp,
        lineHeight = fontSize.sp,
        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        modifier = Modifier.height(fontSize.dp),
    )
}

/*
 * Builds the bottom call-to-action bar of a capture screen and the credit-cost texts shown next to
 * it. CaptureCta draws a divider over a row whose trailing primary button sends the fixed command
 * string to the action callback. The slot to the button's left takes weight 1, so the button stays
 * at the row's end. costLabel and linkRate both get a credit count from TranscribeCredits and turn
 * it into display text.
 */
@Composable
fun CaptureCta(
    label: String,
    command: String,
    action: (String) -> Unit,
    enabled: Boolean = true,
    cost: String? = null,
    leading: (@Composable RowScope.() -> Unit)? = null,
) {
    // Palette comes from the composition local, so colors follow whatever the enclosing theme
    // provides.
    val palette = LocalNotesPalette.current
    HorizontalDivider(color = palette.alt)
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cost hint takes the leading slot when given; otherwise the caller's
        // leading content, otherwise an empty spacer keeps the button at the end.
        if (cost != null) {
            Symbol("bolt", 15, palette.primary)
            NText(
                cost,
                12,
                palette.ter,
                modifier = Modifier.weight(1f).testTag("capture-cost"),
            )
        } else if (leading != null) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading()
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The button receives the enabled flag and is also faded to 45% alpha when disabled. Each
        // tap passes the same command string to action.
        PrimaryButton(
            label,
            null,
            { action(command) },
            Modifier
                .testTag("capture-cta")
                .graphicsLayer { alpha = if (enabled) 1f else 0.45f },
            48,
            enabled = enabled,
        )
    }
}

@Composable
private fun costLabel(
    millis: Long,
    diarization: Boolean,
): String? {
    // A count of zero or less yields null, so no cost hint is shown and CaptureCta falls back to
    // the leading content or the spacer.
    val credits = TranscribeCredits.forMillis(millis, diarization)
    return if (credits <= 0) null else creditsLabel(credits)
}

@Composable
fun linkRate(diarization: Boolean): String {
    // 3,600 seconds is one hour. The credit count both selects the plural form and fills the
    // format argument.
    val credits = TranscribeCredits.forSeconds(3_600.0, diarization)
    return pluralStringResource(R.plurals.link_cost_per_hour, credits, credits)
}

/*
 * Highlights the wrapped row only the first time it appears with the option on by default, and
 * stores that it was seen so later visits show the plain row.
 */
// Wraps a row and marks it with a cue the first time the speakers hint is shown,
// recording in shared preferences that the hint was seen.
@Composable
fun SpeakersHint(onByDefault: Boolean, row: @Composable () -> Unit) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("alrerix-capture-hints", Context.MODE_PRIVATE)
    // Remembered per onByDefault, so saving the flag below doesn't clear the cue while it is still
    // on screen.
    val firstTime = remember(onByDefault) {
        onByDefault && !prefs.getBoolean("speakersSeen", false)
    }
    // The flag is saved after composition, not during it, and apply writes it in the background.
    LaunchedEffect(firstTime) {
        if (firstTime) prefs.edit().putBoolean("speakersSeen", true).apply()
    }
    // The test tag is added only on first sight, so tests can tell the two states apart.
    Box(
        Modifier
            .cue(firstTime)
            .then(if (firstTime) Modifier.testTag("speakers-first-sight") else Modifier),
        contentAlignment = Alignment.TopStart
    ) { row() }
}

/*
 * Draws one full-width row that switches speaker separation on or off: an icon, the label `s`,
 * optional credit costs and a trailing switch. When durations are given, the costs come from
 * TranscribeCredits, with and without speaker separation. They are either summed over the
 * recording's fragments or shown as a one-hour rate. Both the row and the trailing switch call the
 * same `toggle` callback, so the caller owns the `on` state.
 */
// The speakers switch: its label, the cost lines for the speakers recording, and the toggle row.
@Composable
private fun SpeakersSwitch(
    on: Boolean,
    millis: List<Long>?,
    toggle: () -> Unit,
) {
    val p = LocalNotesPalette.current
    val s = ct(C.Separate)
    // The whole row is toggleable with Role.Switch and merges its children's semantics, so
    // accessibility services see one switch. The minimum height of 48dp keeps the touch target
    // from shrinking.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = on, role = Role.Switch, onValueChange = { toggle() })
            .semantics(mergeDescendants = true) {}
            .testTag("speakers-switch")
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier.height(24.dp), contentAlignment = Alignment.Center) {
            // The icon takes the primary tint only while `on` is true, which mirrors the switch
            // state.
            Symbol("groups", 21, tint = if (on) p.primary else p.sec)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.heightIn(min = 24.dp), contentAlignment = Alignment.CenterStart) {
                NText(s, 14, color = p.text)
            }
            // A null list hides both cost lines and the note below them. An empty list still shows
            // them, as per-hour estimates.
            if (millis != null) {
                // Exact costs only when every fragment has a positive duration; otherwise
                // per-hour estimates are shown.
                val summed = millis.isNotEmpty() && millis.all { it > 0 }
                // With millis = [60000, 120000], each fragment is converted on its own and then
                // added. With [60000, 0], one duration is not positive, so both totals fall back
                // to forSeconds(3600.0).
                val withCredits = if (summed) {
                    millis.sumOf { TranscribeCredits.forMillis(it, diarization = true) }
                } else {
                    TranscribeCredits.forSeconds(3600.0, diarization = true)
                }
                val withoutCredits = if (summed) {
                    millis.sumOf { TranscribeCredits.forMillis(it) }
                } else {
                    TranscribeCredits.forSeconds(3600.0)
                }
                // One cost line with and one without speaker separation.
                Column(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each plural resource is paired with its own total, so the order here fixes
                    // which line comes first.
                    listOf(
                        R.plurals.speakers_cost_with to withCredits,
                        R.plurals.speakers_cost_without to withoutCredits,
                    ).forEach { (res, credits) ->
                        NText(
                            text = if (summed) {
                                // `credits` is both the plural quantity and the format argument.
                                pluralStringResource(res, credits, credits)
                            } else {
                                pluralStringResource(
                                    when (res) {
                                        // Only the "with" resource maps to its per-hour variant.
                                        // Any other resource gets the "without" per-hour string.
                                        R.plurals.speakers_cost_with -> R.plurals.speakers_cost_with_per_hour
                                        else -> R.plurals.speakers_cost_without_per_hour
                                    },
                                    credits,
                                    credits,
                                )
                            },
                            size = 12,
                            color = p.sec,
                            weight = FontWeight.Medium,
                            lineHeight = 17f,
                        )
                    }
                }
                // This note appears only when durations were passed.
                NText(
                    stringResource(R.string.speakers_same_text),
                    size = 12,
                    color = p.ter,
                    lineHeight = 17f,
                )
            }
        }
        // The trailing switch shows the same `on` state and forwards to `toggle`, so it stays in
        // step with the row.
        LibrarySwitch(on, { toggle() }, s, false)
    }
}

/*
 * Builds the display text for capture settings and draws one capture option row by passing
 * localized label and reason text into OptionRow.
 */
// Label for the speaker-separation setting, with the speaker count when one is set.
@Composable
fun speakersValue(separating: Boolean, count: Int?): String =
    when {
        // The count is ignored here whenever separation is off, even if one is set.
        !separating -> ct(C.No)
        count == null -> ct(C.SeparateShort)
        else -> "${ct(C.SeparateShort)} · $count ${ct(C.PeopleShort)}"
    }

// ── One capture option row ──────────────────────────────────────────────────

@Composable
fun CaptureRowOption(icon: String, label: C, value: String = "", reason: C? = null, onClick: () -> Unit = {}) {
    // A null reason stays null instead of becoming empty text.
    OptionRow(
        LibraryAction(icon, L.More, click = onClick, label = ct(label), reasonLabel = reason?.let { ct(it) }),
        value,
        true,
    )
}

/*
 * Renders the dictation screen as a header, a scrolling body and a footer of controls pinned below
 * it. The body shows the note title and text, the live transcript, start or resume buttons,
 * microphone notices, an error line and a finish card. Every user choice leaves through action as
 * a string key, such as "start-dictation" or "resume".
 */
// Shows a running or paused dictation with its text, notices and controls.
@Composable
private fun DictationSurface(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    action: (String) -> Unit,
    change: (String, String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    Column(Modifier.fillMaxSize()) {
        CaptureHeader(ct(C.Dictating), action)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A blank note title falls back to the Dictating label, so the heading is never empty.
            NText(model.noteTitle.ifBlank { ct(C.Dictating) }, 24, weight = FontWeight.SemiBold, letterSpacing = -0.48f)
            if (model.noteText.isNotBlank()) NText(model.noteText, 16, lineHeight = 26.4f)
            val heard = liveDictationHeard(item?.row?.id)
            // This is null when there is no item, no target language, or state.original is set;
            // otherwise it is the item's translated text.
            val translated = item?.takeUnless { state.target == null || state.original }?.translated
            // Without a translation, null or blank parts are dropped and the rest joined with a
            // space, so "hello" plus heard "world" gives "hello world"; if nothing remains, the
            // Empty label shows.
            val liveTranscript = translated ?: listOfNotNull(item?.text?.takeIf(String::isNotBlank), heard)
                .joinToString(" ")
                .ifBlank { ct(C.Empty) }
            NText(liveTranscript, 16, color = palette.ter, lineHeight = 26.4f)
            // Start appears only with no item and Resume only when paused, so a running dictation
            // shows neither.
            if (item == null) PrimaryButton(ct(C.StartDictation), "mic", { action("start-dictation") }, height = 48)
            if (item?.paused == true) PrimaryButton(ct(C.Resume), "play_arrow", { action("resume") }, height = 48)
            if (model.service.micSilentFor(item)) LiveMicSilentNotice(minutes = model.service.micSilentMinutes)
            if (item?.running == true) LiveMicFallbackNotice()
            if (item?.row?.issue != null) NText(ct(C.Error), 13, color = palette.err)
            // The finish card needs an existing, stopped item and a non-null noVoice.
            if (item != null && !item.running && model.noVoice != null) {
                FinishProgressCard(model.noVoice, null, dictation = item.row.id, action = action)
            }
        }
        Column(
            Modifier.background(palette.canvas).drawBehind {
                // Draws a 1 dp line across the full width at the top edge, dividing the footer
                // from the body.
                drawLine(palette.edge, Offset.Zero, Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            }.padding(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // With no item the duration is 0 and both flags are false.
            DictationControls(item?.row?.duration ?: 0L, item?.running == true, item?.paused == true, state.target, action, false, null)
            if (state.target != null && item != null) NText(ct(C.TargetFromHere), 12, color = palette.sec, modifier = Modifier.padding(horizontal = 12.dp))
        }
    }
}

/*
 * Declares a private composable that takes a capture item, view state, action and field-change
 * callbacks, plus optional live text and service state, then reads the notes palette and opens a
 * full-size box: the live text, the meeting notes, and the pause or resume and finish controls.
 */
// Lays out the meeting content in a full-size BoxWithConstraints, using the current notes palette.
@Composable
private fun MeetingSurface(
  item: CaptureItem?,
  state: CaptureViewState,
  action: (String) -> Unit,
  change: (String, String) -> Unit,
  live: String = "",
  service: CaptureServiceState = CaptureServiceState(),
) {
  // Reading a CompositionLocal ties this composable to the nearest provider, so it recomposes when
  // that palette changes.
  val palette = LocalNotesPalette.current

  // BoxWithConstraints gives its content lambda the incoming maxWidth and maxHeight, so children
  // can pick layouts by available size.
  BoxWithConstraints(Modifier.fillMaxSize()) {
    // Paused shows Resume in place of Pause; the screen stays on while the meeting records.
    val paused = item?.paused == true || service.paused
    rememberScreenWakeLock(item?.running == true && !paused)
    val notes = remember(item?.row?.id) { mutableStateOf(item?.notes.orEmpty()) }
    Column(Modifier.fillMaxSize().testTag("meeting-surface")) {
      CaptureHeader(
        ct(C.Meeting), action, minimize = item?.running == true || paused,
        subtitle = captureTime(item?.row?.duration?.takeUnless { item.running } ?: service.elapsed), recording = !paused,
      )
      Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        if (service.micSilent) LiveMicSilentNotice(minutes = service.micSilentMinutes)
        if (item?.row?.low == true) LowAudioNotice()
        // The saved text, then what the live stream has heard since.
        Box(Modifier.testTag("meeting-live")) { Transcript(item, state, action, live) }
        NotesField(palette, notes) {
          BasicTextField(
            notesValue(notes), { notesChanged(change, notes, it) },
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("meeting-notes"),
            textStyle = TextStyle(color = palette.text, fontSize = 14.sp), cursorBrush = SolidColor(palette.primary),
          )
        }
      }
      Row(
        Modifier.fillMaxWidth().background(palette.canvas).padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        if (paused) MeetingControl("play_arrow", C.Resume, action, "resume")
        else MeetingControl("pause", C.Pause, action, "pause")
        MeetingControl("stop", C.Finish, action, "finish", stop = true)
      }
    }
  }
}

/*
 * Builds parts of a notes capture screen: a notes field with a hint over blank text, a low-audio
 * warning row, and a modifier that adds a top gap only around visible content. Edits pass through
 * notesChanged, which calls setNotesState and then reports the text under the key "notes".
 */
private fun notesValue(state: MutableState<String>): String = state.value

private fun notesChanged(onChange: (String, String) -> Unit, state: MutableState<String>, it: String) {
    state.value = it
    onChange("notes", it)
}

@Composable
private fun NotesField(
    palette: NotesPalette,
    state: MutableState<String>,
    field: @Composable () -> Unit,
) {
    // The hint shows only while the notes are blank.
    if (notesValue(state).isBlank()) {
        NText(ct(C.NotesHint), 14, palette.ter)
    }
    field()
}

@Composable
private fun LowAudioNotice() {
    val palette = LocalNotesPalette.current
    Row(
        modifier =
            Modifier
                .clip(Radius.control)
                .background(palette.warn.copy(alpha = 0.10f))
                .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("hearing", size = 16, tint = palette.warn)
        NText(ct(C.Low), 12, palette.warn, modifier = Modifier.padding(start = 7.dp))
    }
}

/**
 * Puts [gap] above the layout only while it has height.
 */
private fun Modifier.gapAboveWhenShown(gap: Dp): Modifier =
    layout { measurable, constraints ->
        val gapPx = gap.roundToPx()
        // Shrinks the height limits by the gap so content plus gap still fits; an 8.dp gap at
        // density 2 takes 16 px off.
        val placeable = measurable.measure(constraints.offset(vertical = -gapPx))
        // An empty slot stays empty rather than showing a stray gap.
        if (placeable.height == 0) {
            layout(placeable.width, 0) {}
        } else {
            // Reports content height plus the gap, e.g. 40 + 16 = 56 px, with the content drawn
            // below the gap.
            layout(placeable.width, placeable.height + gapPx) { placeable.place(0, gapPx) }
        }
    }

/*
 * Draws the meeting capture controls and resolves speaker names. MeetingControl renders one
 * circular button plus its label, and its fill, border, click handling and accessibility state all
 * follow from the stop, on and reason arguments. speakerOrder lists speakers in the order they
 * first appear, and speakerName uses that order as a numbered fallback when no custom name is set.
 */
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

/*
 * Renders a capture's transcript in Compose as one of three views: a translation, speaker-labelled
 * segment rows, or the capture text joined with the live text. Segments are parsed from a JSON
 * string, and the speakers list decides both which view is used and each label's tint. In the last
 * view, text "Hi" with live "there" shows "Hi there", and if both are blank it shows ct(C.Empty).
 */
/**
 * The transcript: speaker-labelled lines when the capture carries segments,
 * otherwise the (possibly translated) text. Each segment is a
 * `{speaker, text, original}` row.
 */
@Composable
private fun Transcript(item: CaptureItem?, state: CaptureViewState, action: (String) -> Unit, live: String = "") {
  val palette = LocalNotesPalette.current
  // A missing item or null segments gives an empty array, so speakerOrder and the loop see zero
  // rows rather than failing.
  val segments = item?.row?.segments?.let(::JSONArray) ?: JSONArray()
  // The segment view is used only when this list is non-empty.
  val speakers = speakerOrder(segments)

  // A translation takes precedence over the segments.
  val translatedText = item?.translated?.takeIf { !state.original && it.isNotBlank() }
  when {
    translatedText != null -> NText(translatedText, 15, lineHeight = 23.25f)
    speakers.isNotEmpty() -> {
      // optJSONObject gives null when meta has no speakerNames entry, and that null is passed to
      // speakerName.
      val names = item?.meta?.optJSONObject("speakerNames")
      for (index in 0 until segments.length()) {
        val segment = segments.getJSONObject(index)
        val speaker = segment.optString("speaker")
        // Index 0 or 2 gets primary and index 1 gets warn; a speaker missing from the list gives
        // indexOf -1, and -1 % 2 is -1, so it also gets warn.
        val tint = if (speakers.indexOf(speaker) % 2 == 0) palette.primary else palette.warn
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
          // A row with a blank speaker shows only its text, with no label to tap.
          if (speaker.isNotBlank()) Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
              .clip(RoundedCornerShape(6.dp))
              .background(tint.copy(alpha = if (speakers.indexOf(speaker) % 2 == 0) 0.1f else 0.12f))
              .height(22.dp)
              .clickable { action("rename:$speaker") }
              .padding(horizontal = 7.dp),
          ) {
            NText(speakerName(speaker, speakers, names), 12, tint, FontWeight.SemiBold)
            Symbol("edit", 13, tint)
          }
          Text(
            segment.optString("text"),
            color = palette.text,
            fontSize = 15.sp, lineHeight = 24.025.sp, fontFamily = SkinSans, letterSpacing = 0.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
          )
          // The optString check comes first, so getString below cannot throw on a missing key.
          if (state.original && segment.optString("original").isNotBlank()) {
            Text(
              segment.getString("original"),
              color = palette.ter,
              fontSize = 13.sp, lineHeight = 20.15.sp, fontStyle = FontStyle.Italic, fontFamily = SkinSans, letterSpacing = 0.sp,
            )
          }
        }
      }
    }
    else -> NText(
      item?.translated?.takeIf { state.target != null && !state.original && it.isNotBlank() }
        ?: listOf(item?.text ?: "", live).filter(String::isNotBlank).joinToString(" ").ifBlank { null }
        ?: ct(C.Empty),
      15, lineHeight = 23.25f,
    )
  }
}

/*
 * Renders live meeting text as a column of finished turns followed by an in-progress line, and
 * keeps the screen on while a flag is active. RoomTextLines sends every turn and the current line
 * through roomTextShown to choose between original and translated text. rememberScreenWakeLock
 * reaches the window through findActivity, which walks the context chain.
 */
@Composable
private fun RoomTextLines(
    now: com.alrerix.android.meeting.MeetingTextNow,
    translationOn: Boolean,
) {
    val palette = LocalNotesPalette.current
    Column(
        modifier = Modifier.testTag("meeting-room-text"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each turn gets a mic icon when it is the user's own speech and a groups icon otherwise,
        // then its main text, an optional original and its time.
        now.turns.forEach { turn ->
            val text = roomTextShown(now, turn.text, turn.translated)
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                Symbol(
                    if (turn.mine) "mic" else "groups",
                    17,
                    palette.ter,
                )
                Column {
                    NText(text, 15, lineHeight = 23.25f)
                    // The main line already uses the translation whenever a target is set, even
                    // with translationOn false. This smaller original line appears only when
                    // translationOn is also true and a translation exists.
                    if (now.target != null && translationOn && !turn.translated.isNullOrBlank()) {
                        NText(turn.text, 13, palette.ter)
                    }
                    NText(
                        turn.at,
                        11,
                        palette.ter,
                        maxLines = 1,
                        wrap = true,
                    )
                }
            }
        }
        // The in-progress line is drawn only when it is non-blank and repeatsLastTurn returns
        // false for it against the turns.
        if (now.line.isNotBlank() && !repeatsLastTurn(now.turns, now.line)) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                Symbol("graphic_eq", 17, palette.ter)
                NText(
                    roomTextShown(now, now.line, now.lineTranslated),
                    15,
                    palette.ter,
                    lineHeight = 23.25f,
                )
            }
        }
    }
}

// Shows the translation when a target language is set and a non-blank translation exists.
private fun roomTextShown(
    now: com.alrerix.android.meeting.MeetingTextNow,
    text: String,
    translated: String?,
): String {
    return if (now.target != null && !translated.isNullOrBlank()) {
        translated
    } else {
        text
    }
}

@Composable
fun rememberScreenWakeLock(active: Boolean) {
    val context = LocalContext.current
    // Keyed on active and context, so any change disposes the previous effect before the new one
    // runs.
    DisposableEffect(active, context) {
        val window = context.findActivity()?.window
        if (active) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            // Uses the captured active value, so the flag is cleared only by the effect instance
            // that added it.
            if (active) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found. It returns null otherwise,
 * and then no flag is touched.
 */
private fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }

/**
 * Estado de apertura de una reunión virtual. NO graba nada todavía:
 * sólo ofrece regresar a la reunión. La grabación arranca al entrar.
 */
@Composable
private fun VirtualMeetingWaiting(room: MeetingLive, action: (String) -> Unit) {
    // The palette is used only for the secondary colour of the waiting message below.
    val palette = LocalNotesPalette.current
    // The context is read here because lastMeetingName needs it when the meeting is not open.
    val context: Context = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .testTag("meeting-virtual-waiting"),
        verticalArrangement = Arrangement.Top,
    ) {
        // Si la reunión no está abierta, el nombre es el último guardado.
        val name = if (room.open) {
            CaptureService.meetingName(room.platform)
        } else {
            // With no keys, remember reads the saved name once and keeps it across recompositions
            // while the room stays closed, instead of reading it again on every redraw.
            remember { lastMeetingName(context) }
        }
        // The last argument is true only while recording is active and not paused, so a paused
        // recording never shows as live in the header.
        CaptureHeader(
            name,
            action,
            true,
            false,
            meetingTruth(room),
            room.recording && !room.paused,
        )
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This choice reads VirtualMeeting.open, not room.open, so the button and the header
            // name can follow different states.
            if (VirtualMeeting.open) {
                // Keyed on action, remember reuses the same click lambda until action changes, and
                // each click sends "meeting-room" to it.
                CaptureChoiceRow(
                    icon = "videocam",
                    label = et("Volver a la reunión", "Back to the meeting"),
                    detail = et(
                        "Sigue abierta dentro de Alrerix. Se graba al entrar.",
                        "It is still open inside Alrerix. Recording starts when you are in.",
                    ),
                    tag = "meeting-back-to-room",
                    onClick = remember(action) { { action("meeting-room") } },
                )
            } else {
                // La reunión aún no está abierta: sólo se muestra el estado.
                NText(
                    text = et(
                        "Abriendo la reunión. No se graba ni se cobra hasta que entres.",
                        "Opening the meeting. Nothing is recorded or charged until you are in.",
                    ),
                    size = 14,
                    color = palette.sec,
                )
            }
        }
    }
}

/**
 * Aviso de grabación interrumpida por el micrófono, con la nota de que lo
 * grabado está a salvo en este teléfono. Con [alone] usa el texto de
 * [CaptureAlerts.paused].
 */
@Composable
fun interruptedByMicAlone(alone: Boolean): String {
    // When alone, the full meeting pause alert for a silenced microphone is used; otherwise only
    // that reason's own message is used.
    val why = if (alone) {
        CaptureAlerts.paused(CaptureKind.MEETING, PauseReason.MICROPHONE_SILENCED, true)
    } else {
        PauseReason.MICROPHONE_SILENCED.message
    }
    // The result is the reason, then ". ", then the safe-on-phone note, so a reason "X" becomes
    // "X. What was recorded is safe on this phone." in English.
    return "$why. " + et(
        "Lo grabado está a salvo en este teléfono.",
        "What was recorded is safe on this phone.",
    )
}

/*
 * Draws the screen shown while capture is paused or was cut off. It has a header, the elapsed
 * time, a warning card when a call or a busy microphone paused the item, one card per process-died
 * item that is not trashed, battery advice and an offline notice. Every user choice goes out
 * through onAction as a string command: "resume" or "reconnect", or "open:", "delete:" and
 * "recover:" followed by the row id. The exit cause is looked up on the IO dispatcher and keyed to
 * the first interrupted virtual meeting, so it loads again only when that item changes.
 */
@Composable
private fun InterruptedSurface(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    onAction: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // The first non-trashed virtual meeting whose pause is "PROCESS_DIED", or null if there is
    // none; null switches the header title and also disables the cause lookup and the battery
    // advice below.
    val interrupted = model.snapshot.items.firstOrNull {
        it.row.pause == "PROCESS_DIED" && !it.row.trashed && it.virtualMeeting()
    }
    // Starts as UNKNOWN and restarts only when the interrupted item's id changes; with no
    // interrupted item the producer returns at once, so the value stays UNKNOWN.
    val cause by produceState(
        initialValue = ExitCause.UNKNOWN,
        key1 = interrupted?.row?.id,
    ) {
        val candidate = interrupted ?: return@produceState
        val stamp = candidate.row.createdAt
        // The item's createdAt is the timestamp passed to exitCauseAt, and the lookup runs on
        // Dispatchers.IO so composition never waits on it.
        value = withContext(Dispatchers.IO) { interruptCause(context, stamp) }
    }
    Column(Modifier.fillMaxSize()) {
        // The remember has no keys, so lastMeetingName is read once while this branch stays
        // composed, not on every recomposition.
        CaptureHeader(
            title = if (interrupted == null) ct(C.Meeting) else remember { lastMeetingName(context) },
            onAction = onAction,
            true,
            false,
        )
        Box(
            Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A null item or row shows a duration of 0.
            TimeLabel(item?.row?.duration ?: 0L, 44, palette.ter)
        }
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null item yields null, which is not in the list, so the warning card appears only
            // for a pause of "CALL" or "MICROPHONE_SILENCED".
            if (item?.row?.pause in listOf("CALL", "MICROPHONE_SILENCED")) {
                // True selects the mic_off icon and the microphone text; any other pause that
                // reaches here is "CALL".
                val mic = item?.row?.pause == "MICROPHONE_SILENCED"
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.dp, palette.warn.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                        .background(palette.warn.copy(alpha = 0.06f))
                        .padding(14.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Symbol(if (mic) "mic_off" else "phone_in_talk", 20, palette.warn)
                            NText(
                                if (mic) {
                                    et("En pausa, el micrófono está ocupado", "Paused, the microphone is in use")
                                } else ct(C.Call),
                                size = 15,
                                weight = FontWeight.SemiBold,
                            )
                        }
                        NText(
                            if (mic) {
                                // Automatic only when the paused row is a MEETING, it is the
                                // service's current session, and the service resumes alone;
                                // otherwise the generic recording message is shown.
                                interruptedByMic(
                                    item?.row?.kind == "MEETING" &&
                                        model.service.sessionId == item?.row?.id &&
                                        model.service.resumesAlone,
                                )
                            } else ct(C.CallBody),
                            size = 14,
                            color = palette.sec,
                            lineHeight = 21f,
                        )
                        PrimaryButton(
                            label = ct(C.Resume),
                            icon = "play_arrow",
                            onClick = { onAction("resume") },
                            height = 48,
                        )
                    }
                }
            }
            // This is the same filter as the interrupted item without the virtual-meeting test, so
            // every process-died row gets a card. All virtual meeting cards share one cause, the
            // one loaded for the first of them.
            model.snapshot.items.filter { it.row.pause == "PROCESS_DIED" && !it.row.trashed }.forEach {
                if (it.virtualMeeting()) {
                    RecoveredMeetingCard(
                        item = it,
                        cause = cause,
                        action = onAction,
                    )
                } else {
                    NexusCard(padding = PaddingValues(14.dp), shape = RoundedCornerShape(16.dp)) {
                        interruptedCardContent(it, palette, onAction)
                    }
                }
            }
            // Both checks matter: cause is UNKNOWN unless an interrupted meeting exists and its
            // lookup returned ANDROID.
            if (interrupted != null && cause == ExitCause.ANDROID) {
                BatteryAdvice()
            }
            // Only the exact string "true" counts; a missing key or any other value hides the
            // notice.
            if (model.snapshot.settings["offline"] == "true") {
                NexusCard(padding = PaddingValues(14.dp), shape = RoundedCornerShape(16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Symbol("wifi_off", 20, palette.ter)
                        NText(ct(C.Offline), 14, palette.sec, modifier = Modifier.weight(1f))
                        TextAction({ onAction("reconnect") }) {
                            NText(ct(C.Reconnect), 13, palette.primary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the card for a process-died item: a virtual meeting gets the crash text and a recover
 * command, any other item gets its own title with open and discard commands.
 */
@Composable
private fun interruptedCardContent(
    item: CaptureItem,
    palette: NotesPalette,
    onAction: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Symbol("pause", 20, palette.warn)
            NText(if (item.virtualMeeting()) ct(C.MeetingInterrupted) else item.row.title, size = 15, color = palette.text, weight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
        }
        NText(
            if (item.virtualMeeting()) ct(C.MeetingCrashBody) else ct(C.InterruptedBody),
            size = 13, color = palette.sec, lineHeight = 19f,
        )
        if (item.virtualMeeting()) {
            PrimaryButton(
                label = ct(C.Recover),
                icon = "refresh",
                onClick = { onAction("recover:${item.row.id}") },
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both commands end with the row id after the colon, so the onAction handler must
                // split the prefix from the id.
                PrimaryButton(ct(C.Continue), "folder_open", { onAction("open:${item.row.id}") }, expand = false)
                SecondaryButton(ct(C.Discard), "delete", { onAction("delete:${item.row.id}") }, expand = false)
            }
        }
    }
}

/**
 * When automatic is false it returns em(C.GsmMoreRecording). Otherwise it returns a fixed
 * sentence, Spanish or English according to EditorState.spanish, saying the meeting will resume
 * when the microphone frees up.
 */
@Composable
fun interruptedByMic(automatic: Boolean): String {
    val spanish = LocalConfiguration.current.locales[0].language == "es"
    if (!automatic) return ct(C.GsmMoreRecording)
    return if (spanish) {
        "El micrófono se ocupó. Esta reunión continuará sola cuando se libere; también puedes pausarla."
    } else {
        "The microphone was busy. This meeting will continue alone when available, or you can pause it."
    }
}

/*
 * Builds the recovery card for an interrupted capture: a heading, a summary of the recording's
 * length and creation time, and a sideways-scrolling row of three actions. The summary reads the
 * creation time in the device's zone, then phrases it as today, yesterday or a dated form. Each
 * button passes the caller one string that joins an action keyword to the row id, so the caller
 * must split that form back apart.
 */
// Content of the interrupted-capture surface: what was recovered and the actions
// the user can take on it. Actions are reported as "<action>:<row id>".
@Composable
private fun interruptedSurfaceContent(
    item: CaptureItem,
    palette: NotesPalette,
    onAction: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol(name = "restore", size = 20, color = palette.primary)
            NText(ct(C.Recovered), size = 15, weight = FontWeight.SemiBold)
        }
        NText(recoveredDetail(item.row), size = 14, color = palette.sec, lineHeight = 21f)
        // Horizontal scrolling lets the three actions run past the edge on narrow screens instead
        // of being squeezed into the row width.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PrimaryButton(
                label = ct(C.TranscribeNote),
                onClick = { onAction("recover-transcribe:${item.row.id}") },
                height = 48,
            )
            TextAction(content = { Text("Resume") }, onClick = { onAction("recover-resume:${item.row.id}") })
            TextAction(content = { Text("Keep audio") }, onClick = { onAction("recover-keep:${item.row.id}") })
        }
    }
}

// Describes a recovered capture: its length and when it was made, relative to today.
@Composable
private fun recoveredDetail(row: CaptureRow): String {
    val created = Instant.ofEpochMilli(row.createdAt).atZone(ZoneId.systemDefault())
    val time = DateTimeFormatter.ofPattern("HH:mm").format(created)
    // Today is taken in the same zone as the capture time, so both dates follow the local
    // calendar; a capture at 23:30 local time on the previous day reads as yesterday whatever its
    // UTC date.
    val today = LocalDate.now(created.zone)
    val date = created.toLocalDate()
    // Any date other than today or yesterday, including a future one, falls to the day-and-month
    // form in the first configured locale.
    val when_ = when (date) {
        today -> ct(C.TodayAt, time)
        today.minusDays(1) -> ct(C.YesterdayAt, time)
        else -> ct(C.DateAt, DateTimeFormatter.ofPattern("d MMM", LocalConfiguration.current.locales[0]).format(created), time)
    }
    return ct(C.RecoveredDetail, durationText(row.duration), when_)
}

@Composable
private fun durationText(millis: Long): String {
    // Integer division truncates: 119999 ms gives 1 minute, 59999 ms gives 59 seconds, and
    // anything under one second gives 0 seconds.
    return if (millis >= 60_000) {
        ct(C.Minutes, (millis / 60_000).toInt())
    } else {
        ct(C.Seconds, (millis / 1_000).toInt())
    }
}

/*
 * Renders the screen shown after a capture ends. It has a header row, then a scrolling column with
 * finish progress, a meeting summary, an offer to re-enter the meeting, the transcript text and
 * one row per speaker. Every user intent leaves through the single onAction callback as a
 * colon-separated command string, such as "rename:<speaker>" or "retranscribe:<id>". Speakers come
 * from the row's JSON segments in the order they first appear. A local selected-note state opens a
 * move sheet over the screen.
 */
/**
 * The title falls back from shortTitle to title to ct(C.Locked). The output action appears only
 * when resultsMode and showOutput are both true. It always sends "surface:output", and only its
 * label follows viewingResults, so the caller owns the toggle.
 */
@Composable
@JvmName("CaptureResultsHeader")
fun CaptureHeader(
    title: String?,
    onAction: (String) -> Unit,
    resultsMode: Boolean = false,
    viewingResults: Boolean = false,
    shortTitle: String? = null,
    showOutput: Boolean = true,
) {
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 20.dp, top = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconCircle(onClick = { onAction("minimize") }) { Icon(Icons.Rounded.ChevronLeft, et("Minimizar", "Minimize")) }
        Text(shortTitle ?: title ?: ct(C.Locked),
            color = palette.text,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 10.dp).weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (resultsMode && showOutput) {
            TextAction({ onAction("surface:output") }, Modifier.padding(horizontal = 4.dp)) {
                Text(if (viewingResults) ct(C.BackToRecording) else ct(C.Output))
            }
        }
    }
}

@Composable
private fun FinishedSurface(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    onAction: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val virtual = item != null && item.virtualMeeting()
    // The state is keyed on the row id, so switching to another recording clears any open move
    // sheet. Null means no sheet is shown.
    val selectedNoteState = remember(item?.row?.id) { mutableStateOf<String?>(null) }
    val speech = item?.row?.kind
    Column(Modifier.fillMaxSize()) {
        // Virtual meetings get a fixed finished label, non-meeting rows use their own title, and
        // anything else uses the fallback. The duration suffix uses 0 when there is no item.
        val title = if (virtual) et("Grabación terminada", "Recording finished")
        else if (item != null && item.row.kind != "MEETING") item.row.title
        else ct(C.Finished)
        CaptureHeader(
            title = title + " · " + captureTime(item?.row?.duration ?: 0),
            onAction = onAction,
        )
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // An explicit model.finish wins. Otherwise the progress is derived from the item and
            // the snapshot's operations.
            val progress = model.finish ?: finishProgress(false, null, item, model.snapshot.operations)
            val noted = et("Notas", "Notes")
            val done = progress as? FinishProgress.Done
            FinishProgressCard(
                progress = progress,
                noteTitle = done?.let { model.noteTitles[it.noteId] },
                silentFile = item?.row?.takeIf {
                    ClientFailure.flow(it.kind) == "file"
                }?.id,
                action = onAction,
                offline = model.snapshot.settings["offline"] == "true",
                place = if (virtual && done != null) {
                    {
                        val folder = notePlace(model.noteFolders[done.noteId], model.folders, noted)
                        NotePlaceRow(
                            place = folder,
                            onChange = remember(selectedNoteState, progress) {
                                { selectedNoteState.value = done.noteId }
                            },
                        )
                    }
                } else null,
            )
            // The summary appears only once progress has reached Ready, Inserting or Done.
            if (item != null && (progress == FinishProgress.Ready || progress == FinishProgress.Inserting || done != null)) {
                MeetingSummaryCard(
                    item = item,
                    operations = model.snapshot.operations,
                    action = onAction,
                )
            }
            // The offer is hidden while Closing or once meta "left" is true. The command carries
            // the row id and the formatted duration.
            if (virtual && item != null && progress != FinishProgress.Closing && !item.meta.optBoolean("left")) {
                ReenterMeetingCard(
                    onReenter = remember(onAction, item) {
                        { onAction("startMeeting:continue:${item.row.id}:${captureTime(item.row.duration)}") }
                    },
                )
            }
            if (state.showResults && item != null) {
                if (item.text.isNotBlank()) NText(item.text, size = 15, lineHeight = 23.25f)
                if (item.translated.isNotBlank()) NText(item.translated, size = 15, lineHeight = 23.25f)
            }
            // A null segments field gives an empty array. A non-null string must parse as a JSON
            // array.
            val segments = item?.row?.segments?.let(::JSONArray) ?: JSONArray()
            val speakers = speakerOrder(segments)
            // Meeting rows show the label even with no speakers, so the fallback messages below
            // sit under it.
            if (speakers.isNotEmpty() || speech == "MEETING") {
                GroupLabel(ct(C.Speakers))
            }
            speakers.forEachIndexed { index, speaker ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NText(
                        speakerName(speaker, speakers, item?.meta?.optJSONObject("speakerNames")),
                        size = 12,
                        color = if (index % 2 == 0) palette.primary else palette.warn,
                        FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    TextAction(remember(onAction, speaker) {
                        { onAction("rename:$speaker") }
                    }) {
                        NText(ct(C.Rename), size = 13, color = palette.primary)
                    }
                }
            }
            // A pass counts as in flight when another item's meta has "previous" set to this row
            // id, has diarization set, and the item is not in ERROR.
            val diarizationInFlight = item != null && model.snapshot.items.any {
                it.row.id != item.row.id &&
                    it.meta.optString("previous") == item.row.id &&
                    it.meta.optBoolean("diarization") &&
                    it.row.state != "ERROR"
            }
            if (diarizationInFlight) {
                // A speaker-separation pass for this recording is already running.
            } else if (speakers.isEmpty() && item != null && speech == "MEETING" && done != null) {
                SeparateSpeakersOffer(onSeparate = remember(state, item, onAction) {
                    {
                        state.recordingSpeakers = state.recordingSpeakers + (item.row.id to true)
                        onAction("retranscribe:${item.row.id}")
                    }
                })
            } else if (speakers.isEmpty() && virtual) {
                NText(
                    et(
                        "Se transcribe sin separar hablantes. La grabación completa se conserva y puedes separarlos después.",
                        "Transcribed without separating speakers. The full recording is kept and you can separate them later.",
                    ),
                    size = 13,
                    color = palette.sec,
                )
            } else if (speakers.isEmpty() && speech == "MEETING") {
                NText(ct(C.MeetingNoSpeakers), size = 12, color = palette.ter)
            }
        }
    }
    // The sheet is composed after the main column. Moving sends "move-note:<noteId>:<folderId>"
    // and then clears the state, the same as dismissing.
    selectedNoteState.value?.let { noteId ->
        MoveNoteSheet(
            folders = model.folders,
            current = model.noteFolders[noteId],
            onPick = remember(selectedNoteState, onAction, noteId) {
                { folderId: String? ->
                    onAction("move-note:$noteId:$folderId")
                    selectedNoteState.value = null
                }
            },
            onDismiss = remember(selectedNoteState) { { selectedNoteState.value = null } },
        )
    }
}

/**
 * Entries that are not objects, and blank or missing speaker fields, are skipped. Duplicates keep
 * their first position, so speakers A, B, A, C give [A, B, C].
 */
private fun speakerOrder(segments: JSONArray): List<String> {
    val speakers = mutableListOf<String>()
    for (i in 0 until segments.length()) {
        val speaker = segments.optJSONObject(i)?.optString("speaker").orEmpty()
        if (speaker.isNotBlank() && speaker !in speakers) speakers.add(speaker)
    }
    return speakers
}

@Composable
private fun speakerName(speaker: String, speakers: List<String>, names: JSONObject?): String {
    val index = speakers.indexOf(speaker)
    // A listed speaker gets its position plus one. Otherwise the digits in the id are used, and 1
    // if there are none. For example, an unlisted "speaker_3" gives 3.
    val number = if (index >= 0) index + 1 else speaker.filter { it.isDigit() }.toIntOrNull() ?: 1
    // With a single speaker, a stored name wins. Otherwise only a "speaker_<digits>" id is reduced
    // to its digits, so "speaker_2" becomes "2", and other ids stay unchanged.
    return if (speakers.size == 1) {
        names?.optString(speaker)?.takeIf { it.isNotBlank() }
            ?: speaker.replace(Regex("^speaker_(\\d+)$"), "$1")
    } else {
        // With several speakers, a stored name wins. Next, an unlisted id is shown raw. Otherwise
        // the label is the prefix, a letter and the number. Because number equals index plus one
        // here, index 1 gives "B — 2". The letter wraps after 26, so index 26 gives "A — 27".
        names?.optString(speaker)?.takeIf { it.isNotBlank() }
            ?: if (index < 0) speaker
            else "${ct(C.SpeakerPrefix)} ${('A' + (index.coerceAtLeast(number - 1) % 26))} — $number"
    }
}

/*
 * Picks the bottom-docked bar from the capture row's kind and the shared open flag in MeetingBus,
 * and recomposes when either collected flow emits. The live-meeting branch stacks the optional
 * transcript above the meeting bar. The other branches pass the caller's action callback through,
 * so taps are handled by the caller.
 */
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
                    ask = rememberMeetingAsk(),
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

/*
 * Renders a compact bar for an in-progress capture with a status dot, a title carrying the elapsed
 * duration, a state line, a pause/resume button and an open button. All user actions leave through
 * the single action callback: the text area and the open pill both send "open-recording", while
 * the pause button hands the callback and the item to captureMiniBarPauseClick. The item's paused
 * flag drives the dot color, the button glyph, its label and the meta text together, so they
 * always agree.
 */
@Composable
fun CaptureMiniBar(item: CaptureItem?, action: (String) -> Unit, modifier: Modifier = Modifier, noteTitle: String = "") {
    // A null item draws nothing, so callers can place the bar without checking for an active
    // capture first.
    if (item == null) return
    val labelOpen = ct(C.Open)
    // This one label serves as both the click label and the content description of the pause
    // button, so accessibility services announce the action a tap will perform.
    val labelPause = ct(if (item.paused) C.Resume else C.Pause)
    // Status dot: quiet ink while paused, the error tint while recording.
    val dotColor = if (item.paused) miniQuietInk(LocalNotesPalette.current.inverse) else LocalNotesPalette.current.inverse.err
    val row = item.row
    Row(
        modifier
            .fillMaxWidth()
            .testTag("capture-mini-bar")
            .clip(RoundedCornerShape(16.dp))
            .background(BrandInk.snack)
            .padding(start = 14.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(dotColor))
        // Title and meta text; tapping this area opens the recording.
        Column(
            Modifier
                .weight(1f)
                .heightIn(min = 56.dp)
                .clickable(onClickLabel = labelOpen) { action("open-recording") }
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The title joins the meeting label with the formatted duration of item.row; one line
            // keeps the bar's height stable as the duration text grows.
            NText(
                ct(C.Meeting) + " · " + captureTime(row.duration),
                size = 14,
                color = BrandInk.snackInk,
                weight = FontWeight.SemiBold,
                lines = 1,
            )
            // Recording state and the attached note title, blank parts skipped.
            val meta = listOf(
                ct(if (item.paused) C.Paused else C.KeepsRecording),
                noteTitle,
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // When paused with noteTitle "Standup", this reads as the paused label, then " ·
            // Standup". With the default empty title only the state label remains, and no trailing
            // separator is left.
            NText(meta, size = 12, color = miniQuietInk(LocalNotesPalette.current.inverse), lines = 1)
        }
        // Pause/resume — glyph flips with state, labelled for it. The glyph
        // sits on a translucent chip of the ink color.
        Box(
            Modifier
                .size(48.dp)
                .clickable(onClickLabel = labelPause) { captureMiniBarPauseToggle(action, item) }
                .semantics { contentDescription = labelPause },
            contentAlignment = Alignment.Center,
        ) {
            // The outer 48dp box sets the touch target and this 40dp chip is only the visible
            // part, so taps just outside the chip still register.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(BrandInk.snackInk.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph shows the action a tap would take: play while paused, pause while
                // recording.
                Symbol(if (item.paused) "play_arrow" else "pause", size = 22, color = BrandInk.snackInk, filled = true)
            }
        }
        // Open — a filled pill in the ink color.
        Box(
            Modifier.heightIn(min = 48.dp).clickable(onClickLabel = labelOpen) { action("open-recording") },
            contentAlignment = Alignment.Center,
        ) {
            // The outer box keeps the touch area at least 48dp tall, and the 20dp corners on a
            // 40dp height give the pill fully rounded ends.
            Box(
                Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(BrandInk.snackInk)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label uses the bar's background color on the ink pill, so the button shows
                // the bar's colors reversed.
                NText(labelOpen, size = 13, color = BrandInk.snack, weight = FontWeight.SemiBold)
            }
        }
    }
}

/*
 * Builds the dictation bar shown at the bottom of the capture surface, plus a helper that picks
 * the pause or resume command. Every control reports through one string-command callback, so the
 * caller decides what each command does. The bar stacks its rows in order: optional notices, the
 * row's live partial transcript, the dictation controls and an optional hint.
 */
/**
 * Pause/resume toggle. The pause state comes from the [CaptureItem]: a paused item sends
 * "resume", any other sends "pause".
 */
internal fun captureMiniBarPauseToggle(action: (String) -> Unit, item: CaptureItem) {
    // The helper changes no state itself; it only sends the command string to the callback.
    action(if (item.paused) "resume" else "pause")
}

/**
 * Dictation bar: optional mic notices, the row's live partial transcript, the dictation
 * controls and, when a target is set, a hint line below them.
 */
@Composable
private fun DictationBar(
    item: CaptureItem,
    target: String?,
    action: (String) -> Unit,
    modifier: Modifier = Modifier,
    micSilent: Boolean = false,
) {
    // Colors come from the surrounding composition, so the bar follows whichever palette is
    // provided above it.
    val palette = LocalNotesPalette.current
    Column(
        modifier
            .fillMaxWidth()
            .testTag("capture-dictation-bar")
            .background(palette.canvas)
            .drawBehind {
                // Draws a 1dp line across the full width at y = 0, over the canvas background, as
                // a top border. The dp value is turned into pixels at the current density, so at
                // density 2.0 it is 2px.
                drawLine(
                    color = palette.edge,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Notice when the mic delivers only silence.
        if (micSilent) {
            // The extra 8dp adds to the column's 4dp start padding, putting notices at 12dp, in
            // line with the transcript and hint.
            Box(Modifier.padding(start = 8.dp)) {
                LiveMicSilentNotice()
            }
        }
        // Fallback notice, shown while the capture is running.
        if (item.running) {
            Box(Modifier.padding(start = 8.dp)) {
                LiveMicFallbackNotice()
            }
        }
        // Live partial transcript of this row.
        LiveDictationPartial(item.row.id, Modifier.padding(horizontal = 12.dp))
        // The open callback goes through the same action channel as the command "open-recording".
        DictationControls(
            duration = item.row.duration,
            running = item.running,
            paused = item.paused,
            target = target,
            action = action,
            onOpen = { action("open-recording") },
        )
        if (target != null) {
            NText(
                ct(C.TargetFromHere),
                12,
                palette.sec,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
    }
}

/*
 * Draws one row of dictation controls: a cancel icon, a status strip, a translation-target chip,
 * an optional resume icon and a finish button. Every control reports through the single action
 * callback with a string key ("cancel", "target", "resume" or "finish"), except the strip, which
 * calls onOpen. The state flags only change what is shown and announced; this code keeps no state
 * of its own.
 */
@Composable
fun DictationControls(
  duration: Long,
  running: Boolean,
  paused: Boolean,
  target: String?,
  action: (String) -> Unit,
  resume: Boolean = true,
  onOpen: (() -> Unit)?,
) {
  val p = LocalNotesPalette.current
  // running is checked first, so running=true with paused=true still gives the C.Saving text.
  val status = ct(if (running) C.Saving else if (paused) C.Paused else C.Saved)
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    TouchIcon("close", ct(C.Cancel) + ". " + ct(C.CancelSafe), tint = p.sec, size = 22) { action("cancel") }
    // The strip takes the width left over from its siblings. It is clickable only when onOpen is
    // non-null, and it merges its children into one node that is announced as the time followed by
    // the status.
    Row(
      Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp))
        .then(if (onOpen == null) Modifier else Modifier.clickable(onClickLabel = ct(C.Open)) { onOpen() })
        .semantics(mergeDescendants = true) { contentDescription = "${captureTime(duration)}. $status" },
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The dot uses p.ter while paused and p.err otherwise, including when neither flag is set.
      Box(Modifier.size(8.dp).clip(CircleShape).background(if (paused) p.ter else p.err))
      NText(captureTime(duration), 14, maxLines = 1, tabular = true)
      // The waveform fills the strip's spare width and is clipped, so it cannot push the save
      // symbol out of view.
      Box(Modifier.weight(1f).clipToBounds(), contentAlignment = Alignment.TopStart) {
        CaptureWaveform(running, 14)
      }
      Symbol("save", 15, p.ok)
    }
    val targetLabel = if (target == null) ct(C.Language) else ct(C.ToLanguage, languageName(target))
    Row(
      Modifier
        .heightIn(min = 48.dp)
        .clickable(onClickLabel = targetLabel) { action("target") }
        .semantics(mergeDescendants = true) {
          contentDescription = targetLabel
          role = Role.Button
        },
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The chip gets 10dp padding when it also shows the uppercase target code, and 6dp when it
      // shows the icon alone.
      Row(
        Modifier.height(32.dp).clip(CircleShape).background(if (target != null) p.tint2 else p.alt)
          .padding(horizontal = if (target != null) 10.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
      ) {
        Symbol("translate", 18, if (target != null) p.primary else p.sec)
        if (target != null) NText(target.uppercase(), 12, p.primary, FontWeight.SemiBold, maxLines = 1)
      }
    }
    // Shown only when both paused and resume are true; resume defaults to true, so a caller must
    // pass false to hide it.
    if (paused && resume) TouchIcon("play_arrow", ct(C.Resume), tint = p.primary, size = 22) { action("resume") }
    PrimaryButton(ct(C.Finish), "stop", { action("finish") }, height = 44)
  }
}

/*
 * Shows a sheet, opened fully so its button is in view, for a capture item, titled by the current
 * capture page, whose back button sends "back" through the action callback.
 */
@Composable
private fun TranscriptionSheet(
    item: CaptureItem?,
    state: CaptureViewState,
    action: (String) -> Unit,
    change: (String, String) -> Unit,
    busy: Boolean = false,
    repeat: RepeatedFiles.Earlier? = null,
    noteTitles: Map<String, String> = emptyMap(),
) {
    val palette = LocalNotesPalette.current
    val page = state.page
    // Link and Retranscribe pages get their own titles, and every other page falls back to the
    // File label.
    val title = when (page) {
        CapturePage.Link -> UiLabel.Link
        CapturePage.Retranscribe -> UiLabel.Retranscribe
        else -> UiLabel.File
    }.let { ct(it) }
    // A null item becomes an empty list, and only a true result counts as separating here.
    val separating = state.recordingSeparates(listOfNotNull(item))
    val separatingHere = separating == true
    // A file that is still being separated only blocks when the recording does not separate
    // and the item's metadata marks an open job.
    val blockedForRecording = if (state.page == CapturePage.File && item != null && item.stillSeparating) {
        separating == false && item.meta.optBoolean("openJob")
    } else {
        // On other pages, or with no item or an item not still separating, blocking follows the
        // recording-wide result.
        separatingHere
    }
    // Keyed on action, so the back lambda keeps its identity across recompositions until the
    // callback changes.
    val back = remember(action) { { action("back") } }
    HalfSheet(
        title = title,
        onBack = back,
        expanded = true,
        dragTokenSheetHasContent = true,
    ) {
        TranscriptionSheetContent(state, action, busy, item, repeat, noteTitles, change, palette,
            sizable = separatingHere, pro = LocalAccountUsage.current?.plan == "pro", effectiveSpeakers = separating)
    }
}

/*
 * Builds the body of the transcription sheet: a scrollable column of options for the current
 * source, followed by the start button placed after it. The page held in CaptureViewState picks
 * the branch: a link field, a file picker row, or the retranscribe options. After the scroll area,
 * the code works out whether starting is allowed and which cost label to show. It combines the
 * candidate item, the link step held by LinkAudio and the speaker setting to do this. Taps leave
 * as string keys through onAction, except the summary toggle, which writes the state directly.
 */
@Composable
internal fun ColumnScope.TranscriptionSheetContent(
    state: CaptureViewState,
    onAction: (String) -> Unit,
    busy: Boolean,
    candidate: CaptureItem?,
    repeat: RepeatedFiles.Earlier?,
    nameOf: Map<String, String>,
    onLinkChange: (String, String) -> Unit,
    palette: NotesPalette,
    sizable: Boolean,
    pro: Boolean,
    effectiveSpeakers: Boolean?,
) {
    // With weight(1f, fill = false) the scroll area takes only the height its content needs, up to
    // the space left over, so the button emitted after it in the same ColumnScope stays in view.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The notice about an earlier matching file appears only when one was found, and it is
        // passed as a one-element list.
        if (repeat != null) {
            RepeatedFilesNotice(
                listOf(repeat),
                1,
                nameOf,
                onAction,
                Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp),
                false,
            )
        }
        // The Link page shows the URL input, and Retranscribe shows no source row at all. Every
        // other page shows the file row with its pick button.
        if (state.page == CapturePage.Link) {
            LinkField(state, onLinkChange, onAction)
        } else if (state.page != CapturePage.Retranscribe) {
            Row(
                modifier =
                    Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 6.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.surface)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("audio_file", 26, palette.primary)
                Column(
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With no candidate, the title slot shows the Choose prompt and no duration
                    // line is drawn.
                    NText(
                        text = candidate?.row?.title ?: ct(C.Choose),
                        size = 14,
                        weight = FontWeight.Medium,
                    )
                    if (candidate != null) {
                        NText(
                            text = captureTime(candidate.row.duration),
                            size = 12,
                            color = palette.ter,
                        )
                    }
                }
                // The label changes from Choose to Change once a file is set, but the tap always
                // sends "pick".
                TextAction({ onAction("pick") }) {
                    NText(
                        text = ct(if (candidate == null) C.Choose else C.Change),
                        size = 13,
                        color = palette.primary,
                    )
                }
            }
        }

        // A null language is shown with the Detect label.
        CaptureRowOption("language", C.Language, state.language?.let { spokenLanguageName(it) } ?: ct(C.Detect), onClick = { onAction("language") })
        SpeakersHint(state.transcribingFiles) {
            TranscriptionSpeakersRow(effectiveSpeakers, state, candidate, onAction)
        }
        // Size of the whole file and the credits one hour costs with and without speakers.
        if (sizable && candidate != null) {
            // The size comes from WavAudio.bytes applied to the row's duration, not from the
            // stored file. The two credit figures are priced for 3600 seconds, first with the true
            // flag and then without it.
            val bytes = WavAudio.bytes(candidate.row.duration)
            NText(
                text = ct(C.SeparateWhole,
                    Formatter.formatShortFileSize(LocalContext.current, bytes),
                    TranscribeCredits.forSeconds(3600.0, true),
                    TranscribeCredits.forSeconds(3600.0)),
                size = 12, color = palette.ter,
                modifier = Modifier.padding(start = 20.dp, top = 0.dp,
                    end = 20.dp, bottom = 8.dp).testTag("capture-separate-whole"))
        }
        if (state.page == CapturePage.Retranscribe) {
            // When the audio behind a retranscription is missing, a hint and a shortcut that sends
            // "recordings" are shown, and the options below are still listed.
            if (candidate == null) {
                NText(text = ct(C.AudioMissing), size = 12, color = palette.ter,
                    modifier = Modifier.padding(horizontal = 20.dp))
                TextAction({ onAction("recordings") }) {
                    NText(text = ct(C.Recordings), size = 13, color = palette.primary)
                }
            }
            // The punctuation row has no onTap and always shows Automatic.
            CaptureRowOption(
                "format_quote",
                C.Punctuation,
                ct(C.Automatic),
                C.PunctuationPending,
            )
            // Flipping summary mutates the state in place and is never reported through onAction.
            CaptureRowOption(
                "summarize",
                C.AddSummary,
                ct(if (state.summary) C.Yes else C.No),
                onClick = { state.summary = !state.summary },
            )
            NText(
                text = ct(C.Versions),
                size = 12,
                color = palette.ter,
                modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
            )
        } else {
            // A null destination means the transcript goes into a new note.
            CaptureRowOption("save_alt", C.SaveIn,
                ct(if (state.destination == null) C.NewNote else C.ThisNote),
                onClick = { onAction("destination") },
            )
            // The versions note always appears on Retranscribe, but on other pages only for pro.
            if (pro) {
                NText(
                    text = ct(C.Versions),
                    size = 12,
                    color = palette.ter,
                    modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
                )
            }
        }
    }

    // This flag changes both the start rule and the price. Without it, a link is only checked for
    // its shape and priced at a flat rate.
    val linksOnPhone = linksOnPhone()
    // The prepared link step only counts when it belongs to the link entered here.
    val prepared = LinkAudio.step
        .takeIf { linksOnPhone && state.page == CapturePage.Link && it?.url == state.url.trim() }
    // A Ready step gives the length, and a Downloading step may already know it, so a price can
    // show during the download.
    val ready = prepared as? LinkAudio.Step.Ready
    val linkLength = ready?.durationMs
        ?: (prepared as? LinkAudio.Step.Downloading)?.durationMs
    val button = when {
        state.page == CapturePage.Retranscribe -> ct(C.Retranscribe)
        else -> ct(C.Transcribe)
    }
    // Busy always blocks starting. A file page needs a candidate. A link needs a plausible URL
    // when it is not fetched on the phone, or else a Ready step whose url equals the trimmed
    // input.
    val canStart = !busy && when {
        state.page != CapturePage.Link -> candidate != null
        !linksOnPhone -> LinkAudio.looksLikeLink(state.url)
        else -> ready != null
    }
    // Price shown on the button: the link rate, the prepared link's length, or the file's length.
    val cost = when {
        // The length is unknown here, so speakersFor gets 0L and only the rate is shown.
        state.page == CapturePage.Link && !linksOnPhone ->
            linkRate(state.speakersFor(0L))
        // A missing or zero length gives the CostUnknown label rather than a price of zero.
        state.page == CapturePage.Link ->
            (linkLength?.takeIf { it > 0 }
                ?.let { costLabel(it, state.speakersFor(it)) }
                ?: ct(C.CostUnknown))
        // With no candidate on a file page, no price is shown.
        candidate == null -> null
        else -> costLabel(
            if (state.page != CapturePage.Retranscribe && !sizable)
                candidate.meta.optLong("remaining", candidate.row.duration)
            else candidate.row.duration,
            effectiveSpeakers ?: state.speakersFor(candidate.row.duration))
    }
    // The action key stays "transcribe" even when the label reads Retranscribe.
    CaptureCta(button, "transcribe", onAction, canStart, cost)
}

/**
 * Shows the speakers row; its text combines the resolved flag with state.speakers, and a tap sends
 * "speakers".
 */
@Composable
private fun TranscriptionSpeakersRow(
    effectiveSpeakers: Boolean?,
    state: CaptureViewState,
    candidate: CaptureItem?,
    onAction: (String) -> Unit,
) {
    // An explicit speaker setting wins over the one computed for the source.
    val speakers = effectiveSpeakers
        ?: state.speakersShown(state.speakersMillis(listOfNotNull(candidate)))
    CaptureRowOption(
        "groups", C.Speakers,
        speakersValue(speakers, state.speakers),
        onClick = { onAction("speakers") },
    )
}

/*
 * Renders the batch capture screen: a header with add and select controls, filter tabs, a progress
 * line with optional export, a scrollable list of queued files, capture options, and a footer with
 * the credit cost and the transcribe button. Every user intent leaves through the action callback
 * as a string command such as "select:<id>" or "retry-all", so the only view-state field written
 * here is filter. Progress, repeats and export text are derived from the model snapshot and the
 * batch run. The footer also collects the shared copy-progress flow to relabel the button while a
 * multi-file copy runs.
 */
@Composable
private fun BatchSurface(
    model: CaptureSurfaceModel,
    state: CaptureViewState,
    action: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    Column(Modifier.fillMaxSize()) {
        CaptureHeader(ct(C.Batch), action)
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            TextAction(onClick = { action("pick-batch") }) { NText(ct(C.Add), 14, palette.primary) }
            TextAction(onClick = { action("select-all") }) {
                // The label flips on whether any batch id is unselected: with 3 files and 2
                // selected it offers select-all, and with all 3 selected it offers clear, but the
                // same "select-all" command is sent either way.
                NText(ct(if (state.batch.any { it !in state.selected }) C.SelectAll else C.Clear), 13, palette.primary)
            }
        }
        // The tab order here is the order the filter value is chosen from, and the new value is
        // written straight into the view state rather than sent as an action.
        PillTabs(listOf(ct(C.All), ct(C.Failed), ct(C.Ready), ct(C.Pending)), state.filter) {
            state.filter = it
        }
        val progress = batchProgress(state.batchRun, model.snapshot)
        // Remembered on progress and snapshot so the export body is rebuilt only when either
        // changes; a null result passes a null export handler to the progress line.
        val exportText = remember(progress, model.snapshot) { batchExportText(progress, model.snapshot) }
        val onExport = LocalExport.current
        val exportLabel = t(L.Export)
        val surfaceTitle = ct(C.Batch)
        // The progress line appears only once a run has at least one file.
        if (progress.total > 0) {
            BatchProgressLine(
                progress,
                exportText?.let { body ->
                    { exportText(onExport, exportLabel, body, surfaceTitle) }
                },
            )
        }
        // Maps batch file id to an earlier capture of the same file, keyed on snapshot, batch and
        // run so it is recomputed only when one of them changes.
        val repeats = remember(model.snapshot, state.batch, state.batchRun) {
            batchRepeats(state, model.snapshot)
        }
        Column(
            Modifier.weight(1f).background(palette.surface)
                .verticalScroll(rememberScrollState()).padding(top = 8.dp),
        ) {
            // Kept in batch order and limited to selected ids, so getValue below always finds an
            // entry.
            val selectedRepeatIds = state.batch.filter { it in state.selected && it in repeats }
            // The notice needs three things: repeats not yet kept, no run in progress (none
            // started, or finished), and at least one selected repeat; a run of 5 files still
            // going hides it.
            if (!state.repeatsKept && (progress.total <= 0 || progress.finished) &&
                selectedRepeatIds.isNotEmpty()
            ) {
                // Counts all selected batch files, not only the repeats, so the notice can set
                // repeats against the whole selection.
                val selectedCount = state.batch.count { it in state.selected }
                RepeatedFilesNotice(
                    repeats = selectedRepeatIds.map { repeats.getValue(it) },
                    of = selectedCount,
                    noteTitles = model.noteTitles,
                    action = action,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                )
            }
            // The index and visible size feed segment so the filtered rows draw as one segmented
            // group.
            val visible = batchVisible(state, model.snapshot.items)
            visible.forEachIndexed { index, item ->
                val failed = item.row.state == "ERROR"
                val fileProgress = progress.of(item.row.id)
                val repeat = repeats[item.row.id]
                EntityRow(
                    title = item.row.title,
                    modifier = Modifier.segment(index, visible.size)
                        .testTag("batch-${item.row.id}"),
                    lead = {
                        WaCheckbox(item.row.id in state.selected, {
                            action(if (it) "select:${item.row.id}" else "deselect:${item.row.id}")
                        })
                    },
                    meta = listOfNotNull(
                        EntityMeta(captureTime(item.row.duration)),
                        when (fileProgress?.outcome) {
                            BatchOutcome.Done -> EntityMeta(ct(C.Ready))
                            BatchOutcome.NoSpeech -> EntityMeta(stringResource(R.string.media_batch_state_no_speech))
                            BatchOutcome.Failed -> EntityMeta(ct(C.Failed), color = Color(palette.err.value))
                            BatchOutcome.Canceled -> EntityMeta(ct(C.StateCancelled))
                            BatchOutcome.Pending -> EntityMeta(ct(C.Pending))
                            // Fallback mapping: COMPLETED shows ready, ERROR shows failed in the
                            // error colour, and any other state shows pending.
                            null -> EntityMeta(
                                ct(
                                    when (item.row.state) {
                                        "COMPLETED" -> C.Ready
                                        "ERROR" -> C.Failed
                                        else -> C.Pending
                                    },
                                ),
                                color = if (failed) Color(palette.err.value) else null,
                            )
                        },
                        fileProgress?.takeIf { it.outcome == BatchOutcome.Failed }?.let {
                            // Added only for a failed outcome; a missing failure code is looked up
                            // as "other".
                            EntityMeta(
                                text = stringResource(ClientFailure.reason(it.code ?: "other")),
                                color = Color(palette.err.value),
                            )
                        },
                        repeat?.let { old ->
                            EntityMeta(
                                stringResource(
                                    R.string.repeats_row,
                                    flowAgo(old.at, RelativeClock.now()),
                                    repeatTitle(old, model.noteTitles),
                                ),
                                "history",
                                Color(palette.warn.value),
                                Color(palette.warn.value),
                            )
                        },
                    ),
                    action = when {
                        // Action priority: a file still pending in the run gets cancel, else an
                        // ERROR row gets retry, else a repeat with a known note gets open-note,
                        // else no action, so an ERROR row that is pending again shows cancel, not
                        // retry.
                        fileProgress?.outcome == BatchOutcome.Pending ->
                            EntityAction(stringResource(R.string.media_batch_cancel_file)) {
                                action("cancel-file:${item.row.id}")
                            }
                        failed -> EntityAction(ct(C.Retry)) { action("retry:${item.row.id}") }
                        else -> repeat?.let { repeatNote(it, model.noteTitles) }?.let { note ->
                            EntityAction(stringResource(R.string.repeats_open)) { action("open-note:$note") }
                        }
                    },
                    trail = {
                        QuietIcon("close", ct(C.Remove), 40, 18) { action("remove:${item.row.id}") }
                    },
                    onClick = { action("open:${item.row.id}") },
                )
            }
            Spacer(Modifier.height(8.dp))
            val language = state.language?.let { spokenLanguageName(it) }
            CaptureRowOption("language", C.Language, language ?: ct(C.Detect)) { action("language") }
            SpeakersHint(state.transcribingFiles) {
                CaptureRowOption(
                    "people",
                    C.Speakers,
                    speakersValue(state.speakersShown(state.speakersMillis(model.snapshot.items)), state.speakers),
                ) { action("speakers") }
            }
            CaptureRowOption(
                "save_alt",
                C.SaveIn,
                ct(
                    when {
                        // A chosen destination note takes precedence over a folder; with neither,
                        // a new note is shown.
                        state.destination != null -> C.ThisNote
                        state.folder != null -> C.Folder
                        else -> C.NewNote
                    },
                ),
            ) { action("destination") }
            TextAction(onClick = { action("retry-all") }) { NText(ct(C.RetryAll), 13, palette.primary) }
            NText(ct(C.BatchSafe), 12, palette.ter, modifier = Modifier.padding(horizontal = 20.dp))
        }
        // Snapshot items that are both in the batch and selected; only these are priced.
        val filesReady = model.snapshot.items.filter { it.row.id in state.batch && it.row.id in state.selected }
        // Each file is priced from its meta "remaining" value, or its full row duration when that
        // key is absent, with speaker pricing applied only when speakersFor allows it and the row
        // kind is "FILE".
        val credits = filesReady.fold(0) { total, item ->
            total + TranscribeCredits.forMillis(
                item.meta.optLong("remaining", item.row.duration),
                state.speakersFor(item.row.duration) && item.row.kind == "FILE",
            )
        }
        val selectedCount = state.batch.count { it in state.selected }
        HorizontalDivider(color = palette.alt)
        // The cost line is shown only when something is selected, which also sets the button's top
        // padding below.
        if (selectedCount > 0) BatchCostLine(selectedCount, credits)
        val copy by CopyProgress.current.collectAsState()
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlowRow(Modifier.weight(1f)) {
                val pending = progress.pending
                // Cancel-all appears only with 2 or more pending files; with a single pending file
                // only that row's own cancel action remains.
                if (pending >= 2) TextAction(
                    onClick = { action("cancel-batch") },
                    modifier = Modifier.align(Alignment.CenterVertically).testTag("batch-cancel-all"),
                ) {
                    NText(ct(C.CancelAll), 13, LocalNotesPalette.current.primary)
                }
                // The plans link needs a non-empty selection and a shortfall for the summed
                // credits, and it stays hidden when LocalPlayEdition is true.
                val short = selectedCount > 0 && batchShortfall(credits) != null
                if (short && !LocalPlayEdition.current) {
                    TextAction(
                        onClick = { PlanLink.requested.value = true },
                        modifier = Modifier.align(Alignment.CenterVertically).padding(start = 4.dp)
                            .testTag("batch-plans"),
                    ) { NText(et("Ver planes", "See plans"), 13, palette.primary) }
                }
            }
            // The copy counters replace the label only while the model is busy and the copy spans
            // more than one file, e.g. file 2 of 4, and the button stays disabled for as long as
            // the model is busy.
            PrimaryButton(
                copy?.takeIf { model.busy && it.files > 1 }?.let {
                    et("Copiando {0} de {1}", "Copying {0} of {1}", it.file, it.files)
                } ?: ct(C.Transcribe),
                onClick = { action("transcribe-batch") },
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = if (selectedCount > 0) 8.dp else 16.dp,
                    end = 16.dp,
                    bottom = 16.dp,
                ).testTag("batch-transcribe"),
                height = 48,
                enabled = !model.busy,
            )
        }
    }
}

/*
 * Turns capture-list interactions into plain string commands such as "remove:<id>" or
 * "retry-file:<id>", passed to one onAction callback, so the screen owner decides what each does.
 * The same callback backs the speakers option row added to a lazy list. The batch cost line and
 * the shortfall check read the same ambient account usage and credit freshness, and both trust the
 * balance only while it is fresh. That way the warning colour, the shortfall message and the
 * upgrade line always agree.
 */
/**
 * Only forwards the request built by textExportRequest from the format, text and title, with no
 * command prefix added here.
 */
private fun exportText(onAction: (ExportRequest) -> Unit, format: String, text: String, title: String) {
    onAction(textExportRequest(format, title, text))
}

private fun selectChecked(onAction: (String) -> Unit, item: CaptureItem, checked: Boolean) {
    onAction("select:${item.row.id}")
}

private fun cancelFile(onAction: (String) -> Unit, item: CaptureItem) {
    onAction("cancel-file:${item.row.id}")
}

private fun retryFile(onAction: (String) -> Unit, item: CaptureItem) {
    onAction("retry-file:${item.row.id}")
}

private fun openNote(onAction: (String) -> Unit, noteId: String) {
    onAction("open-note:$noteId")
}

private fun removeItem(onAction: (String) -> Unit, item: CaptureItem) {
    onAction("remove:${item.row.id}")
}

private fun selectItem(onAction: (String) -> Unit, item: CaptureItem) {
    onAction("select:${item.row.id}")
}

/**
 * Adds a single lazy-list item whose value text comes from the speaker setting and the speaker
 * time computed over the snapshot's items; tapping it sends the bare "speakers" command.
 */
private fun LazyListScope.speakersRow(state: CaptureViewState, model: CaptureSurfaceModel, onAction: (String) -> Unit) {
    item {
        CaptureRowOption(
            "groups",
            C.Speakers,
            speakersValue(
                state.speakersShown(state.speakersMillis(model.snapshot.items)),
                state.speakers,
            ),
        ) { onAction("speakers") }
    }
}

@Composable
fun batchShortfall(credits: Int): Long? {
    // Without fresh usage there is no definite shortfall.
    val remaining = LocalAccountUsage.current?.remaining
        ?.takeIf { LocalCreditsFreshness.current.current } ?: return null
    // Positive differences only: needing 50 credits with 30 remaining gives 20, while 60 remaining
    // gives -10, which becomes null.
    return (credits - remaining).takeIf { it > 0 }
}

@Composable
fun BatchCostLine(files: Int, credits: Int, modifier: Modifier = Modifier) {
    val colors = LocalNotesPalette.current
    val usage = LocalAccountUsage.current
    val freshness = LocalCreditsFreshness.current
    // The remaining balance is shown only while the cached usage is fresh.
    val remaining = usage?.remaining?.takeIf { freshness.current }
    val shortfall = batchShortfall(credits) // exact, from fresh usage — null when not provably short
    val creditsText = creditsLabel(credits)
    val remainingText = remaining?.let {
        et("te quedan {0}", "{0} left", formatCredits(it))
    }
    // Empty parts are dropped before joining, so zero credits or a stale balance shortens the
    // line, for example to "3 selected".
    val summary = listOfNotNull(
        et("{0} seleccionados", "{0} selected", files),
        creditsText.takeIf { credits > 0 },
        remainingText,
    ).joinToString(" · ")
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
            .testTag("batch-cost"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon turns to the warning colour exactly when the shortfall message below is
            // shown.
            Symbol("bolt", 15, if (shortfall != null) colors.warn else colors.primary)
            NText(summary, 12, colors.sec, modifier = Modifier.weight(1f, fill = false), maxLines = 2)
        }
        // Without any cached usage nothing is said about staleness. Only usage that exists but is
        // no longer fresh gets the note.
        if (usage != null && !freshness.current) {
            staleCreditsText(freshness)?.let { NText(it, 12, colors.ter) }
        }
        if (shortfall != null) {
            NText(
                et(
                    "Te faltan {0} créditos para todo el lote",
                    "You need {0} more credits for the whole batch",
                    formatCredits(shortfall),
                ),
                12,
                colors.warn,
                modifier = Modifier.testTag("batch-short"),
            )
            // Offered only alongside the shortfall, as a way to cover the missing credits.
            PlayPlanWebLine()
        }
    }
}

/*
 * Draws the recordings list by keeping only snapshot rows whose kind matches a CaptureKind name,
 * then splitting them by the trashed flag into a saved tab and a trash tab. The pill tabs write
 * state.trash and the list filter reads it, so picking a tab re-filters the rows on the next
 * composition. Each row's status, primary action and trailing content come from its state and
 * pause strings plus the set of ids that transcribingAudio returns. Every gesture leaves through
 * onAction as a string command, most of them carrying the row id.
 */
// Recordings tab of the capture surface: the header, the tab pills, and one entity row
// per recording with its status and actions.

@Composable
private fun RecordingsSurface(
    model: CaptureSurfaceModel,
    state: CaptureViewState,
    onAction: (String) -> Unit,
) {
    val p = LocalNotesPalette.current
    // Row kinds are compared as strings against the enum entry names, so a row whose kind matches
    // no CaptureKind name is left out of both tabs and both counts.
    val recordings = CaptureKind.entries.map { it.name }
    val items = model.snapshot.items.filter { it.row.kind in recordings }
    Column(Modifier.fillMaxSize()) {
        CaptureHeader(ct(C.Recordings), onAction)
        // Both counts come from items rather than shown, so each tab label keeps its number
        // whichever tab is selected; index 1 means trash, and any other index selects saved.
        PillTabs(
            listOf(
                "${ct(C.SavedTab)} · ${items.count { !it.row.trashed }}",
                "${ct(C.Trash)} · ${items.count { it.row.trashed }}",
            ),
            if (state.trash) 1 else 0,
            onSelect = { state.trash = it == 1 },
        )
        Column(
            Modifier
                .weight(1f)
                .background(p.surface)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
        ) {
            val snapshot = model.snapshot
            val shown = items.filter { it.row.trashed == state.trash }
            // Keyed on the snapshot read just above, so the transcribing set is rebuilt only when
            // the model exposes a different snapshot object. It is built from every snapshot row,
            // not only recordings.
            val transcribing = remember(snapshot) {
                transcribingAudio(
                    model.snapshot.items.map { it.row },
                    model.snapshot.operations,
                )
            }
            shown.forEachIndexed { index, item ->
                val (status, statusColor) = recordingStatus(
                    item,
                    transcribing.contains(item.row.id),
                )
                val completed = item.row.state == "COMPLETED"
                // A row counts as processing only on the saved tab, only when its state is not
                // COMPLETED, and only when its id is in the transcribing set. A COMPLETED row
                // whose id is still in the set shows Open.
                val processing = !state.trash && !completed && transcribing.contains(item.row.id)
                val cancelled = item.row.pause == "CANCELLED"
                // Rows in the trash never get a cancellation date, because takeUnless turns the
                // date into null and cancelledMeta stays null with it.
                val cancelledUntil = cancelledDeletesAt(item.row)?.takeUnless { state.trash }
                val cancelledMeta = cancelledUntil?.let { value ->
                    ct(C.CancelledUntil, cancelledDay(value))
                }
                // Cancelled rows leave the status out of meta because the cancelled trailing
                // branch shows it in a pill instead. The test tag carries the row id.
                EntityRow(
                    title = item.row.title,
                    modifier = Modifier.segment(index, shown.size).testTag(
                        "recording-${item.row.id}",
                    ),
                    lead = {
                        if (item.row.kind == "LINK") {
                            // Link rows get a plain symbol in place of the play button, so they
                            // send no play command.
                            Symbol("link", 22, p.sec)
                        } else {
                            QuietIcon(
                                "play_arrow",
                                ct(C.Listen),
                                32,
                                24,
                                p.primary,
                                onClick = { recordingListen(onAction, item) },
                            )
                        }
                    },
                    meta = listOfNotNull(
                        EntityMeta(captureTime(item.row.duration)),
                        EntityMeta(recordingDay(item.row.createdAt)),
                        if (cancelled) null else EntityMeta(status, color = statusColor),
                    ),
                    action = if (processing) {
                        // While a row is processing, its action only opens activity, so Transcribe
                        // cannot be sent again for it.
                        EntityAction(
                            ct(C.Activity),
                            onClick = { onAction("activity") },
                        )
                    } else EntityAction(
                        ct(
                            if (state.trash) C.RestoreAudio
                            else if (completed) C.Open
                            else C.Transcribe,
                        ),
                        onClick = { openOrContinue(onAction, state, item, completed) },
                    ),
                    onMore = { recordingOptions(onAction, item) },
                    moreLabel = ct(C.Options),
                    trail = when {
                        // Branch order sets precedence: PROCESS_DIED wins over processing, and
                        // processing wins over cancelled. A row that is both cancelled and
                        // processing therefore shows the under-way text.
                        item.row.pause == "PROCESS_DIED" -> ({
                            NText(
                                ct(C.Recovered),
                                13,
                                p.warn,
                                FontWeight.Medium,
                                Modifier
                                    .touchHeight()
                                    .clickable { recordingRecover(onAction, item) }
                                    .wrapContentHeight(),
                            )
                        })
                        processing -> ({
                            NText(
                                ct(C.UnderWay),
                                13,
                                p.primary,
                                modifier = Modifier.testTag("recording-under-way-${item.row.id}"),
                            )
                        })
                        cancelled -> ({
                            Box(
                                Modifier
                                    .background(p.surfaceHigh, RoundedCornerShape(999.dp))
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                            ) {
                                NText(status, 11, statusColor, FontWeight.Medium)
                            }
                            // cancelledMeta is null on the trash tab, so the text falls back to
                            // empty there.
                            NText(cancelledMeta.orEmpty(), 12, p.ter)
                        })
                        else -> null
                    },
                )
            }
            // The link-old row appears only when legacy is positive, shows the count as its value,
            // and comes after all rows on either tab.
            if (model.legacy > 0) CaptureRowOption(
                "link",
                C.LinkOld,
                model.legacy.toString(),
                onClick = { onAction("link-old") },
            )
            // This note is always drawn, on both tabs, even when shown is empty.
            NText(
                ct(C.NothingDeleted),
                12,
                p.ter,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
}

/*
 * Helpers and composables for recording rows on the capture screen and for the screen-translation
 * surface. Row actions are encoded as "verb:id" strings and sent through one onAction callback.
 * Status labels and colors are derived from the row's pause and state fields, and day labels are
 * formatted in the system time zone.
 */
/**
 * The row id after the colon tells the single action handler which recording the verb applies to.
 */
private fun recordingListen(action: (String) -> Unit, item: CaptureItem) = action("listen:${item.row.id}")
private fun recordingRecover(action: (String) -> Unit, item: CaptureItem) = action("recover:${item.row.id}")
/**
 * Null parts are dropped before joining with " · ", so one part shows alone, and the text is empty
 * when both are null.
 */
@Composable private fun ColumnScope.retentionLine(consequence: String?, justTranscribed: String?, color: Color, item: CaptureItem) { NText(listOfNotNull(consequence, justTranscribed).joinToString(" · "), 13, color, modifier = Modifier.testTag("recording-retention-${item.row.id}")) }
/**
 * The trash check comes first, so a trashed recording always gets restore-audio even when it has a
 * text result.
 */
private fun openOrContinue(action: (String) -> Unit, state: CaptureViewState, item: CaptureItem, textResult: Boolean) = action(if (state.trash) "restore-audio:${item.row.id}" else if (textResult) "open:${item.row.id}" else "continue:${item.row.id}")
private fun recordingOptions(action: (String) -> Unit, item: CaptureItem) = action("recording-options:${item.row.id}")
@Composable private fun cancelledDay(updatedAt: Long): String = java.time.format.DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()).format(java.time.Instant.ofEpochMilli(updatedAt).atZone(ZoneId.systemDefault()))
/**
 * The first matching branch wins. With pause PROCESS_DIED and state ERROR, the failed branch is
 * reached before the recovered one, so working false gives Failed in the error color.
 */
@Composable private fun recordingStatus(item: CaptureItem, working: Boolean): Pair<String, Color> {
  val p = LocalNotesPalette.current
  // Only a cancelled MEETING that cancelledKept accepts shows as untranscribed. Every other
  // cancelled row falls to the next branch.
  return if (item.row.pause == "CANCELLED" && item.row.kind == "MEETING" && cancelledKept(item.row)) ct(C.StateUntranscribed) to p.warn
  else if (item.row.pause == "CANCELLED") ct(C.StateCancelled) to p.ter
  else if (item.row.state == "COMPLETED" && item.row.pause == "PROCESS_DIED") ct(C.StateRecovered) to p.ok
  else if (item.row.state == "COMPLETED") ct(C.StateTranscribed) to p.ok
  else if (working) ct(C.StateWorking) to p.primary
  else if (item.row.state == "ERROR") ct(C.StateFailed) to p.err
  else if (item.row.pause == "PROCESS_DIED") ct(C.StateRecovered) to p.warn
  else ct(C.StateUntranscribed) to p.warn
}
@Composable private fun recordingDay(updatedAt: Long): String {
  // Today is taken in the same zone as the timestamp, so the day comparisons flip at local
  // midnight.
  val zone = ZoneId.systemDefault(); val at = Instant.ofEpochMilli(updatedAt).atZone(zone); val today = LocalDate.now(zone); val day = at.toLocalDate()
  return when {
    day == today -> et("hoy", "today")
    day == today.minusDays(1) -> et("ayer", "yesterday")
    else -> java.time.format.DateTimeFormatter.ofPattern("d MMM", LocalConfiguration.current.locales[0]).format(at)
  }
}
@Composable private fun ScreenTranslationSurface(state: CaptureViewState, onAction: (String) -> Unit) {
  val p = LocalNotesPalette.current
  Box(Modifier.fillMaxSize().background(p.canvas)) {
    // The border sits between two paddings, so it is inset 20dp/70dp from the screen and the
    // content is inset 14dp/12dp inside it.
    Column(Modifier.padding(horizontal = 20.dp, vertical = 70.dp).border(2.dp, p.primary, Radius.card).padding(horizontal = 14.dp, vertical = 12.dp)) { NText(ct(C.ScreenPending), 15, lineHeight = 23.25f); CaptureRowOption("photo_size_select_large", C.Region, reason = C.ScreenPending) }
    // The result card is aligned to the bottom center, above the bordered region prompt in the
    // same Box.
    NexusCard(Modifier.align(Alignment.BottomCenter).padding(horizontal = 12.dp, vertical = 20.dp), PaddingValues(14.dp, 12.dp), RoundedCornerShape(20.dp)) {
      ScreenTranslationSurfaceContent(p, state, onAction) // Result content renders in the bottom overlay.
    }
  }
}

// Content of the screen translation surface: header, language rows, mode chips, frequency and opacity.
@Composable
private fun ScreenTranslationSurfaceContent(
    p: NotesPalette,
    state: CaptureViewState,
    navigate: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Symbol(name = "screen_search_desktop", size = 20, color = p.primary)
            // Weight 1f lets the title take all the row width the icon and close button leave,
            // which pushes the close button to the right edge.
            NText(
                text = ct(C.Screen),
                size = 14,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
            )
            // Closing passes the route "back" to the caller's navigate callback; this screen does
            // not pop anything itself.
            TouchIcon(
                name = "close",
                contentDescription = ct(C.Close),
                size = 48,
                onClick = { navigate("back") },
            )
        }
        // The source and target rows both show C.ScreenPending as their value and take no click
        // handler.
        CaptureRowOption(
            icon = "translate",
            label = C.Source,
            value = ct(C.ScreenPending),
        )
        CaptureRowOption(
            icon = "translate",
            label = C.Target,
            value = ct(C.ScreenPending),
        )
        // Top alignment keeps the two chips lined up along their upper edges even if their heights
        // differ.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            LibraryChip(label = ct(C.Once), compact = false, onClick = {})
            // The chip is highlighted when state.continuous is true.
            LibraryChip(label = ct(C.Continuous), active = state.continuous, compact = false, onClick = {})
        }
        CaptureRowOption(
            icon = "history",
            label = C.Frequency,
            value = ct(C.ScreenPending),
        )
        NText(text = ct(C.Opacity), color = p.sec, size = 13)
        // Shows state.opacity read-only: enabled is false and the change handler does nothing. The
        // value uses Slider's default 0f..1f range.
        Slider(value = state.opacity, onValueChange = {}, enabled = false)
    }
}

/**
 * Renders a scrollable column for the capture; each option tap passes a fixed key ("language" or
 * "destination") to action, so the caller decides what that option opens.
 */
@Composable
private fun CaptureInspector(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    action: (String) -> Unit,
) {
    val theme = LocalNotesPalette.current
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Uses the model's note title when there is no item or its row has no title.
        NText(item?.row?.title ?: model.noteTitle, 20, fontWeight = FontWeight.SemiBold)
        NText(ct(C.Saved), 13, color = theme.ter)
        // A null state.language shows the Detect label instead of a language name.
        CaptureRowOption("language", C.Language, state.language?.let { spokenLanguageName(it) } ?: ct(C.Detect)) { action("language") }
        // A null destination reads as a new note; any non-null destination reads as this note.
        CaptureRowOption("save_alt", C.SaveIn, ct(if (state.destination == null) C.NewNote else C.ThisNote)) { action("destination") }
        // Missing or blank text renders nothing, so whitespace-only text leaves no empty block.
        item?.text?.takeIf { it.isNotBlank() }?.let {
            NText(it, 14, lineSpacingMult = 21.7f)
        }
    }
}

/*
 * Builds the bottom sheet for the capture screen from the current sheet state, the snapshot in the
 * model and an optional selected item. A Recording sheet with an item becomes an ActionSheet of
 * entries derived from the item's row, and composition then returns. Every other case gets a title
 * chosen by sheet kind, with CaptureOptionsSheetBody inside a HalfSheet. Each entry reports back
 * through the action callback as a string command, often carrying the row id after a colon.
 */
@Composable
fun CaptureOptionsSheet(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    action: (String) -> Unit,
    change: (String, String) -> Unit
) {
    val palette = LocalNotesPalette.current
    // A recording's own sheet lists its actions instead of the option pickers.
    if (state.sheet == CaptureSheet.Recording && item != null) {
        val row = item.row
        val trashed = row.trashed
        // True only when transcribingAudio, given every row and all operations in the model
        // snapshot, returns a collection holding this row's id.
        val transcribing = transcribingAudio(
            model.snapshot.items.map { it.row },
            model.snapshot.operations
        ).contains(row.id)
        val deletesAt = cancelledDeletesAt(row)
        // A known deletion time takes precedence over the kept check; when neither applies,
        // nothing is added to the subtitle.
        val cancelled = if (deletesAt != null) {
            " · " + ct(C.CancelledUntil, cancelledDay(deletesAt))
        } else if (cancelledKept(row)) {
            " · " + ct(C.CancelledKept)
        } else {
            ""
        }
        val title = row.title
        val subtitle = captureTime(row.duration) + " · " + recordingDay(row.createdAt) + cancelled
        // Keyed on action so the lambda is rebuilt only when the callback itself changes.
        val dismiss = remember(action) { { action("dismiss-sheet") } }
        // Shown only for rows that are not trashed and are either COMPLETED or not being
        // transcribed; for example, an unfinished row that is not transcribing gets the Transcribe
        // label and sends continue:id.
        val open = if (!trashed && (row.state == "COMPLETED" || !transcribing)) {
            LibraryAction(
                "open_in_new",
                label = ct(if (row.state == "COMPLETED") C.Open else C.Transcribe),
                verb = Verb.Open,
                click = remember(action, row) {
                    { action(if (row.state == "COMPLETED") "open:${row.id}" else "continue:${row.id}") }
                }
            )
        } else {
            null
        }
        val listen = LibraryAction(
            "play_arrow",
            label = ct(C.Listen),
            click = remember(action, row) { { action("listen:${row.id}") } }
        )
        // The same slot holds either the progress entry, which sends activity, or retranscribe, so
        // the two never appear together.
        val progress = if (transcribing) {
            LibraryAction(
                "timeline",
                label = ct(C.UnderWay),
                click = remember(action) { { action("activity") } }
            )
        } else {
            LibraryAction(
                "restart_alt",
                label = ct(C.Retranscribe),
                click = remember(action, row) { { action("retranscribe:${row.id}") } }
            )
        }
        val restore = if (trashed) {
            LibraryAction(
                "restore_from_trash",
                label = ct(C.RestoreAudio),
                click = remember(action, row) { { action("restore-audio:${row.id}") } }
            )
        } else {
            null
        }
        val recover = if (row.pause == "PROCESS_DIED") {
            LibraryAction(
                "restore",
                label = ct(C.Recovered),
                click = remember(action, row) { { action("recover:${row.id}") } }
            )
        } else {
            null
        }
        // Offered only while the row has a deletion time and is not in the trash.
        val keep = if (deletesAt != null && !trashed) {
            LibraryAction(
                "bookmark",
                label = ct(C.KeepCancelled),
                click = remember(action) { { action("keep-cancelled") } }
            )
        } else {
            null
        }
        // listOfNotNull drops absent entries and keeps this order; listen and the progress slot
        // are always present, so the list has at least two entries.
        val actions = listOfNotNull(open, listen, progress, restore, recover, keep)
        // The delete entry goes in its own list: trashed rows send purge-confirm, all others send
        // trash.
        val delete = if (trashed) {
            LibraryAction(
                "delete_forever",
                label = ct(C.Purge),
                verb = Verb.Delete,
                click = remember(action) { { action("purge-confirm") } }
            )
        } else {
            LibraryAction(
                "delete",
                label = ct(C.Trash),
                verb = Verb.Delete,
                click = remember(action) { { action("trash") } }
            )
        }
        ActionSheet(title, subtitle, dismiss, actions, listOf(delete))
        // Returning here keeps the half sheet below from also being composed.
        return
    }
    // A Recording sheet with a null item reaches this when block and falls to the else branch.
    val title = ct(
        when (state.sheet) {
            CaptureSheet.Language -> C.Language
            CaptureSheet.Target -> C.Target
            CaptureSheet.Speakers -> C.Speakers
            CaptureSheet.Destination -> C.SaveIn
            CaptureSheet.Rename -> C.Rename
            CaptureSheet.Purge -> C.Purge
            CaptureSheet.LinkOld -> C.LinkOld
            CaptureSheet.CancelMeeting -> C.CancelMeetingTitle
            else -> C.Options
        }
    )
    val dismiss = remember(action) { { action("dismiss-sheet") } }
    HalfSheet(title, dismiss) {
        captureOptionsSheet(state, action, model, item, palette)
    }
}

/*
 * Renders the body of the capture options sheet and picks its contents from state.sheet:
 * searchable spoken-language and translation-target lists, the speaker-separation switch with
 * count chips, destination and folder choice, rename, purge and link confirmations, the
 * cancel-meeting prompt, or the main settings list. Most choices go upward as string events
 * through onEvent, such as "folder:<id>" or "set-target:<code>". A few toggles, like summary and
 * speaker count, write straight into the shared mutable CaptureViewState instead.
 */
/**
 * Pages on which the speakers switch receives the covered duration; on every other page it is
 * passed null instead.
 */
private val SPEAKERS_COST_PAGES = setOf(
    CapturePage.File,
    CapturePage.Batch,
    CapturePage.Link,
    CapturePage.Retranscribe,
)

/**
 * Must be called inside a ColumnScope because the inner Column takes the remaining height with
 * weight; the item argument is only read to decide whether a meeting can be cancelled.
 */
@Composable
fun ColumnScope.captureOptionsSheet(
    state: CaptureViewState,
    onEvent: (String) -> Unit,
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    palette: NotesPalette,
) {
    // weight(1f) lets long option lists fill the space the sheet leaves and scroll there instead
    // of overflowing.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        if (state.sheet == CaptureSheet.Language || state.sheet == CaptureSheet.Target) {
            // Each keystroke updates state.query, which filters whichever list below is showing on
            // the next recomposition.
            OutlinedTextField(state.query, { state.query = it }, Modifier.padding(horizontal = 16.dp).fillMaxWidth(), label = { NText(t(L.Search)) })
            if (state.sheet == CaptureSheet.Language) {
                // Only the spoken-language sheet offers automatic detection; its event carries no
                // code after the colon.
                CaptureRowOption("language", C.Detect, onClick = remember(onEvent) { { onEvent("set-language:") } })
            }
            // Targets are kept when either the shown name or the code contains the query, ignoring
            // case, so a query can match by code even when the name does not contain it.
            val options = if (state.sheet == CaptureSheet.Language) spokenLanguages(state.query) else TRANSLATE_LANGUAGES.map { (it.first to languageName(it.first)) }.filter { it.second.contains(state.query, true) || it.first.contains(state.query, true) }
            // One builder serves both lists: the sheet decides the prefix, so a target row sends
            // "set-target:<code>" and is tagged "capture-target-<code>".
            options.forEach { (code, name) -> OptionRow(LibraryAction("language", L.More, click = { onEvent("set-${if (state.sheet == CaptureSheet.Language) "language" else "target"}:$code") }, label = name), testTag = "capture-${if (state.sheet == CaptureSheet.Language) "language" else "target"}-$code") }
        } else if (state.sheet == CaptureSheet.Speakers) {
            // When recordingSeparates returns a value it decides the switch for the selected
            // recording; only when it is null does speakersShown derive it from state and the
            // covered milliseconds.
            val separates = state.recordingSeparates(model.snapshot.items)
            val covered = state.speakersMillis(model.snapshot.items)
            val shown = separates ?: state.speakersShown(covered)
            // Read during composition because the click lambda below cannot read a composition
            // local itself.
            val context = LocalContext.current
            SpeakersSwitch(shown, if (state.page in SPEAKERS_COST_PAGES) covered else null) {
                // With no per-recording value, the shared speaker setting flips and, while files
                // are being transcribed, the file diarization choice is stored; otherwise the
                // inverted value is recorded for the selected recording, and nothing happens when
                // selectedId is null.
                if (separates == null) {
                    state.toggleSpeakers(shown)
                    if (state.transcribingFiles) rememberFileSpeakers(context, state.fileDiarization)
                } else state.selectedId?.let { state.recordingSpeakers += it to !separates }
            }
            // The count question appears only while separation is on; a null count shows an
            // optional hint, and any chosen count shows a clear action that resets it to null.
            if (shown) Row(Modifier.padding(start = 20.dp, end = 8.dp).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                NText(stringResource(R.string.speakers_count_question), 14, modifier = Modifier.weight(1f))
                if (state.speakers == null) NText(stringResource(R.string.speakers_count_optional), 13, palette.ter, modifier = Modifier.padding(end = 12.dp))
                else TextAction(onClick = remember(state) { { state.speakers = null } }, modifier = Modifier.testTag("speakers-count-clear")) {
                    NText(stringResource(R.string.speakers_count_clear), 13, palette.primary)
                }
            }
            // One chip per value in SpeakerCount.RANGE; the chip equal to state.speakers is
            // active, and the row scrolls sideways when the chips are wider than the sheet.
            if (shown) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp).testTag("speakers-count"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (count in SpeakerCount.RANGE) LibraryChip(
                    count.toString(),
                    active = state.speakers == count,
                    minHeight = 48,
                    onClick = remember(state, count) { { state.speakers = count } },
                )
            }
        } else if (state.sheet == CaptureSheet.Destination) {
            CaptureRowOption("note_add", C.NewNote, onClick = remember(onEvent) { { onEvent("destination-new") } })
            // The current note can be chosen only when it has a non-blank title; otherwise the row
            // is disabled with DestinationRequired as its reason.
            CaptureRowOption("edit_note", C.ThisNote, reason = C.DestinationRequired.takeIf { model.noteTitle.isBlank() }, onClick = remember(onEvent) { { onEvent("destination-current") } })
            OutlinedTextField(state.name, { state.name = it }, Modifier.padding(horizontal = 16.dp).fillMaxWidth(), label = { NText(ct(C.Folder)) })
            // Shares state.name with the folder field above, so the action stays disabled until
            // that text is non-blank.
            TextAction(onClick = remember(onEvent) { { onEvent("create-folder") } }, enabled = state.name.isNotBlank()) { NText(ct(C.NewFolder), 14, palette.primary) }
            // Only folders whose vaultId is null are listed.
            model.folders.filter { it.vaultId == null }.forEach { folder -> OptionRow(LibraryAction("folder", L.More, click = { onEvent("folder:${folder.id}") }, label = folder.name)) }
        } else if (state.sheet == CaptureSheet.Rename) {
            OutlinedTextField(state.name, { state.name = it }, Modifier.padding(16.dp).fillMaxWidth(), label = { NText(ct(C.Title)) })
            CaptureCta(ct(C.Rename), "save-rename", onEvent)
        } else if (state.sheet == CaptureSheet.Purge) {
            NText(ct(C.PurgeBody), 15, modifier = Modifier.padding(20.dp))
            CaptureCta(ct(C.Purge), "purge", onEvent)
        } else if (state.sheet == CaptureSheet.LinkOld) {
            NText(ct(C.LinkOldBody), 15, modifier = Modifier.padding(20.dp))
            CaptureCta(ct(C.LinkOld), "link-old-confirm", onEvent)
        } else if (state.sheet == CaptureSheet.CancelMeeting) {
            NText(ct(C.CancelMeetingBody), 15, modifier = Modifier.padding(20.dp))
            // Two equal-width buttons: the outlined one only dismisses the sheet, the filled one
            // sends "cancel".
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier.weight(1f).heightIn(min = 48.dp).clip(Radius.control).border(1.dp, palette.edge, Radius.control).background(palette.raised)
                        .clickable(onClick = remember(onEvent) { { onEvent("dismiss-sheet") } })
                        .semantics { role = Role.Button }
                        .testTag("capture-keep-recording"),
                    contentAlignment = Alignment.Center,
                ) { NText(ct(C.KeepRecording), 14, modifier = Modifier.padding(horizontal = 8.dp), align = TextAlign.Center) }
                Box(
                    Modifier.weight(1f).heightIn(min = 48.dp).clip(Radius.control).background(palette.primary)
                        .clickable(onClick = remember(onEvent) { { onEvent("cancel") } })
                        .semantics { role = Role.Button }
                        .testTag("capture-cancel-meeting-confirm"),
                    contentAlignment = Alignment.Center,
                ) { NText(ct(C.CancelMeeting), 14, palette.onPrimary, weight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 8.dp), align = TextAlign.Center) }
            }
        } else if (state.sheet != CaptureSheet.Recording) {
            // The main settings list is the fallback for every sheet except Recording, which
            // leaves this area empty.
            CaptureRowOption("save_alt", C.SaveIn, value = ct(if (state.destination == null) C.NewNote else C.ThisNote), onClick = remember(onEvent) { { onEvent("destination") } })
            CaptureRowOption("language", C.Language, value = state.language?.let(::spokenLanguageName) ?: ct(C.Detect), onClick = remember(onEvent) { { onEvent("language") } })
            CaptureRowOption("translate", C.Target, value = state.target?.let(::languageName) ?: ct(C.No), onClick = remember(onEvent) { { onEvent("target") } })
            // On Dictation and Meeting pages the speakers row is disabled with MeetingNoSpeakers
            // as its reason.
            val unknownSpeakers = C.MeetingNoSpeakers.takeIf { state.page in listOf(CapturePage.Dictation, CapturePage.Meeting) }
            CaptureRowOption("groups", C.Speakers, onClick = remember(onEvent) { { onEvent("speakers") } }, reason = unknownSpeakers)
            // The retry row appears only while photos are waiting, and shows how many.
            if (state.photosWaiting > 0) CaptureRowOption("restart_alt", C.RetryPhoto, value = state.photosWaiting.toString(), onClick = remember(onEvent) { { onEvent("retry-photos") } })
            // Summary flips locally in state without sending an event.
            CaptureRowOption("summarize", C.AddSummary, value = ct(if (state.summary) C.Yes else C.No), onClick = remember(state) { { state.summary = !state.summary } })
            CaptureRowOption("timeline", C.Activity, onClick = remember(onEvent) { { onEvent("activity") } })
            // Offered only on the Meeting page while the item is running or paused; a null item
            // hides it.
            if (state.page == CapturePage.Meeting && (item?.running == true || item?.paused == true)) {
                CaptureRowOption("save", C.CancelMeeting, onClick = remember(onEvent) { { onEvent("cancel-meeting") } })
            }
            CaptureRowOption("folder_special", C.Recordings, onClick = remember(onEvent) { { onEvent("recordings") } })
        }
    }
}

/*
 * Builds the short capture notice shown near the bottom of the screen, with the capture's name and
 * a translated status for its reason, and keeps one notice on screen at a time. CaptureBriefNotice
 * picks an operation id through CaptureNoticeGate and holds it in remembered state. It renders
 * BriefNotice until a dismiss or the action clears that id, and the effect then picks the next
 * view the gate lets through.
 */
/**
 * Uses the platform's display name for the tag; when that comes back blank, the code is looked up
 * in the TRANSLATE_LANGUAGES pairs, and the raw code is returned when no pair matches.
 */
fun languageName(code: String): String = Locale.forLanguageTag(code).getDisplayLanguage(Locale.getDefault()).ifBlank {
    TRANSLATE_LANGUAGES.firstOrNull { it.first == code }?.second ?: code
}

/** Display title for a notice, falling back to the capture's link name. */
@Composable
fun noticeTitle(view: CaptureNoticeView): String {
    val context = androidx.compose.ui.platform.LocalContext.current
    // A blank title, or one LinkSource.isRawTitle flags, is dropped so the name is derived from
    // the url (or the title when there is no url), with ct(C.Link) as the last fallback.
    val stored = view.title?.takeUnless { it.isBlank() || LinkSource.isRawTitle(it) }
    return stored
        ?: com.alrerix.android.capture.LinkSource.name(context, view.url ?: view.title)
        ?: ct(C.Link)
}

@Composable
internal fun noticeStatus(view: CaptureNoticeView): String = when (view.reason) {
    // tr takes the Spanish text first and the English second; None uses the shared Working string
    // instead.
    CaptureNoticeReason.Unconfirmed -> tr("Sin confirmar", "Not confirmed")
    CaptureNoticeReason.Failed -> tr("Falló", "Failed")
    CaptureNoticeReason.Undelivered -> tr("Sin guardar en una nota", "Not saved in a note")
    CaptureNoticeReason.Waiting -> tr("En espera", "Waiting")
    CaptureNoticeReason.Paused -> tr("En pausa", "Paused")
    CaptureNoticeReason.None -> ct(C.Working)
}

/**
 * Shows a brief notice for the first of [views] that [CaptureNoticeGate] lets
 * through. The notice leaves when it is dismissed or when its action opens the
 * Activity view.
 *
 * [raised] gives the notice more bottom padding.
 */
@Composable
fun CaptureBriefNotice(
    views: List<CaptureNoticeView>,
    action: (String) -> Unit,
    raised: Boolean = false,
) {
    // The id currently showing; a new one is picked once it is cleared or no
    // longer among the views.
    var announced by remember { mutableStateOf<String?>(null) }
    val ids = views.map { it.operationId }
    // The effect reruns whenever the id list or the announced id changes, so a vanished or cleared
    // notice is replaced without waiting for another trigger.
    LaunchedEffect(ids, announced) {
        if (announced == null || announced !in ids) {
            // Views are offered to the gate in list order and the first one it accepts wins; null
            // means none passed and nothing shows.
            announced = views.firstOrNull { CaptureNoticeGate.first(it.operationId) }?.operationId
        }
    }
    // Renders nothing when the announced id matches no view, for example before the effect has
    // picked one.
    val view = views.firstOrNull { it.operationId == announced } ?: return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        com.alrerix.android.ui.BriefNotice(
            text = "${noticeTitle(view)} · ${noticeStatus(view)}",
            onDismiss = {
                // Only clear while this notice is still the one showing: the timer may outlive it.
                if (announced == view.operationId) {
                    announced = null
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .imePadding()
                .padding(start = 16.dp, end = 16.dp, bottom = if (raised) 164.dp else 84.dp)
                .testTag("capture-brief-notice"),
            actionLabel = ct(C.Activity),
            onAction = {
                announced = null
                action("activity")
            },
            4000L,
        )
    }
}

/*
 * The frame around the capture pages: PageHost draws the page the view state shows through
 * captureSurfaceBody, CaptureTabletWorkspace does the same beside the assistant on wide screens,
 * TabletSidePanel holds the tablet inspector, and PageHeader, SubPageScaffold and the compact menu
 * helpers give the list and sheet views their header. captureNotices and noticeSheetContent build
 * the notices the Background and Notice pages show.
 */

/**
 * The page [state] shows, at [modifier]'s size. The item is the running session's, else the
 * selected one. With [header], pages that take the shared top bar get a header titled by the
 * model's page title; edits go to [change].
 */
@Composable
private fun PageHost(
    model: CaptureSurfaceModel,
    state: CaptureViewState,
    modifier: Modifier,
    action: (String) -> Unit,
    change: (String, String) -> Unit = { _, _ -> },
    header: Boolean = true,
) {
    val item = model.snapshot.items.find { it.row.id == (model.service.sessionId ?: state.selectedId) }
    Box(modifier) {
        captureSurfaceBody(
            isTablet = false,
            state = state,
            onDismiss = { action("dismiss-sheet") },
            topBar = { if (header) CaptureHeader(model.pageTitle.orEmpty(), action, minimize = model.service.sessionId != null) },
            onAction = action,
            model = model,
            item = item,
            onNavigate = change,
            palette = LocalNotesPalette.current,
        )
    }
}

/**
 * The wide layout: the page with the tablet inspector beside it and, while a sheet is open and
 * an assistant is given, the assistant in a side column.
 */
@Composable
private fun CaptureTabletWorkspace(
    state: CaptureViewState,
    model: CaptureSurfaceModel,
    detailAssistant: (@Composable () -> Unit)?,
    selectedItem: CaptureItem?,
    onAction: (String) -> Unit,
    onEdit: (String, String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val item = model.snapshot.items.find { it.row.id == model.service.sessionId } ?: selectedItem
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxHeight()) {
            captureSurfaceBody(
                isTablet = true,
                state = state,
                onDismiss = { onAction("dismiss-sheet") },
                topBar = { CaptureHeader(model.pageTitle.orEmpty(), onAction, minimize = model.service.sessionId != null) },
                onAction = onAction,
                model = model,
                item = item,
                onNavigate = onEdit,
                palette = palette,
            )
        }
        if (detailAssistant != null && state.sheet != CaptureSheet.None) {
            Box(Modifier.width(380.dp).fillMaxHeight().background(palette.surface)) { detailAssistant() }
        }
    }
}

/** The tablet side column: a close control over [content]. */
@Composable
private fun TabletSidePanel(content: @Composable () -> Unit, onDismiss: () -> Unit) {
    val palette = LocalNotesPalette.current
    Column(Modifier.width(340.dp).fillMaxHeight().background(palette.surface).testTag("capture-side-panel")) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.End) {
            TouchIcon("close", ct(C.Close), onClick = onDismiss)
        }
        Box(Modifier.weight(1f)) { content() }
    }
}

/** Leading icons of a page header. */
private enum class PodIcon(val symbol: String) {
    Menu("menu"),
    ArrowLeft("arrow_back"),
}

/** A page header: the [leading] icon (its icon, label resource and click) and the [title]. */
@Composable
private fun PageHeader(title: String, leading: Triple<PodIcon, Int, () -> Unit>) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TouchIcon(leading.first.symbol, stringResource(leading.second), onClick = leading.third)
        NText(title, 20, weight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp))
    }
}

/** A full page under a header with a back arrow; [onBack] is the arrow's click. */
@Composable
private fun SubPageScaffold(
    p: NotesPalette,
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(p.raised)) {
        PageHeader(title, Triple(PodIcon.ArrowLeft, R.string.action_back, onBack))
        Column(Modifier.weight(1f).fillMaxWidth(), content = content)
    }
}

/** The module drawer a CompactNavigation has when the shell gives it none. */
private val NO_DRAWER = CompactNavigation().drawer

/** Whether the shell around the surface offers its module drawer. */
private fun hasCompactNavigation(navigation: CompactNavigation): Boolean = navigation.drawer !== NO_DRAWER

/** Opens the shell's module drawer, with no module marked. */
private fun openCompactMenu(navigation: CompactNavigation) = navigation.drawer(-1)

/**
 * The capture notices of [snapshot]: one per capture operation, in the snapshot's order, with why it needs
 * attention. A failed operation is Failed, a paused one Paused, a delivery that is still pending
 * Undelivered, a result saved but not yet confirmed Unconfirmed, one waiting to retry Waiting, and
 * any other None. Link captures carry their source address.
 */
internal fun captureNotices(snapshot: CaptureUiSnapshot): List<CaptureNoticeView> {
    val items = snapshot.items.associateBy { it.row.id }
    return snapshot.operations.map { operation ->
        val item = items[operation.captureId]
        CaptureNoticeView(
            operationId = operation.id,
            title = item?.row?.title,
            kind = item?.row?.kind,
            duration = item?.row?.duration ?: 0L,
            reason = when {
                operation.state == "failed" -> CaptureNoticeReason.Failed
                operation.state == "paused" -> CaptureNoticeReason.Paused
                operation.state == "delivery_pending" -> CaptureNoticeReason.Undelivered
                operation.state == "result_saved" -> CaptureNoticeReason.Unconfirmed
                operation.state == "retry_wait" -> CaptureNoticeReason.Waiting
                else -> CaptureNoticeReason.None
            },
            error = operation.error,
            url = item?.meta?.optString("url")?.takeIf { it.isNotBlank() },
        )
    }
}

/**
 * The recording notice: what to tell the others before recording, whether to remember having
 * told them, and the button that starts the meeting ("start-meeting").
 */
@Composable
private fun ColumnScope.noticeSheetContent(onAction: (String) -> Unit, palette: NotesPalette, state: CaptureViewState) {
    Column(
        Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 4.dp, end = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Symbol("record_voice_over", 24, palette.primary)
        NText(ct(C.Notice), 20, weight = FontWeight.SemiBold)
        NText(ct(C.NoticeBody), 14, color = palette.sec, lineHeight = 21.7f)
        Row(
            Modifier.heightIn(min = 48.dp).clickable { state.rememberNotice = !state.rememberNotice },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WaCheckbox(checked = state.rememberNotice, onCheckedChange = { state.rememberNotice = it })
            NText(ct(C.Remember), 14)
        }
    }
    CaptureCta(ct(C.Start), "start-meeting", onAction)
}

/**
 * The Read and Translate pages: the text to work on (the selected capture's text to begin with),
 * the target language on Translate, and the button that sends "read" or "translate". The text is
 * handed on through [change] under "reading-text" as it is edited; the last tool run shows below.
 */
@Composable
private fun ReadingSurface(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    onAction: (String) -> Unit,
    change: (String, String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val translate = state.page == CapturePage.Translate
    var text by remember(item?.row?.id) { mutableStateOf(item?.text.orEmpty()) }
    Column(Modifier.fillMaxSize().background(palette.raised)) {
        CaptureHeader(ct(if (translate) C.Translate else C.Read), onAction)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            NText(ct(C.ReadingText), 13, color = palette.ter)
            BasicTextField(
                value = text,
                onValueChange = {
                    text = it
                    change("reading-text", it)
                },
                textStyle = TextStyle(color = palette.text, fontSize = 16.sp, lineHeight = 24.sp),
                cursorBrush = SolidColor(palette.primary),
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("reading-text"),
            )
            if (translate) {
                CaptureRowOption(
                    "translate",
                    C.TranslateTo,
                    state.target?.let(::languageName).orEmpty(),
                ) { onAction("options") }
            }
            val run = TextTools.run
            if (run != null && run.owner == item?.row?.id) {
                run.text?.let { NText(it, 16, lineHeight = 24f) }
                run.error?.let { NText(stringResource(it), 13, color = palette.err) }
            }
        }
        CaptureCta(
            ct(if (translate) C.Translate else C.Listen),
            if (translate) "translate" else "read",
            onAction,
            enabled = text.isNotBlank() && (!translate || state.target != null),
        )
    }
}

/** A round 40 dp button around [content]. */
@Composable
private fun IconCircle(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(LocalNotesPalette.current.surface).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}
