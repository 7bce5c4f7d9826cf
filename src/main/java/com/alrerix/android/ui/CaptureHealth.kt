/*
 * Builds the Compose notices about the health of a running capture from a CaptureServiceState
 * snapshot, and wires the mic notices to the shared MicChoice and ChunkedDictationRecorder flows.
 * MeetingHealthNotices is the entry point: it stacks the mic, presence, other-device,
 * live-text-loss and silence notices in a fixed order and sends each button press to the caller as
 * an action string. The mic-test readout and the input-list toggle live in local remembered state,
 * so they reset when the notice leaves composition. MicSilentNotice and MicInputList take plain
 * lambdas so they can run without the shared objects, while the Live* wrappers feed them from
 * MicChoice and the recorder.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.audio.ChunkedDictationRecorder
import com.alrerix.android.audio.MicChoice
import com.alrerix.android.audio.MicFallback
import com.alrerix.android.audio.MicInput
import com.alrerix.android.audio.MicProbe
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureServiceState
import com.alrerix.android.capture.LiveTextLoss
import com.alrerix.android.capture.PlanLink
import com.alrerix.android.capture.TransmissionHold
import com.alrerix.android.meeting.MeetingPlatform
import com.alrerix.android.meeting.RoomNotice
import com.alrerix.android.meeting.roomNoticeCopy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The health notices of a running capture: silent mic, mic fallback, the presence ask and
 * hold, another device holding the take, lost live text and the silence pause.
 *
 * [now] is the clock used for the presence countdown.
 */
@Composable
fun MeetingHealthNotices(
    service: CaptureServiceState,
    action: (String) -> Unit,
    modifier: Modifier = Modifier,
    now: () -> Long = System::currentTimeMillis,
) {
    // The dismissal is per take and per hold: a new take or hold starts clean.
    val takeId = service.sessionId
    val holdKey = service.hold
    // Keying remember on both values means a change of session id or of hold value, for example
    // PRESENCE to SILENCE and back, throws away a dismissal and shows the held notice again.
    var presenceDismissed by remember(takeId, holdKey) { mutableStateOf(false) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The notices are stacked in the order written here, so a silent mic always sits above the
        // presence, other-device and live-text notices.
        if (service.micSilent) {
            LiveMicSilentNotice(minutes = service.micSilentMinutes)
        }
        // LiveMicFallbackNotice renders nothing until MicChoice reports a fallback, so the only
        // gate needed here is that a take is running.
        if (service.sessionId != null) {
            LiveMicFallbackNotice()
        }
        // An active presence ask replaces the held-for-presence notice, because the else-if branch
        // below is reached only when askingUntil is 0 or less.
        if (service.askingUntil > 0L) {
            // Time left to answer, refreshed every second until it runs out.
            val left by produceState(service.askingUntil - now(), service.askingUntil) {
                // Worked example: askingUntil minus now starts at 2500, then reads 1500 after one
                // second, 500 after two and -500 after three, where the loop stops. A new
                // askingUntil restarts the producer because it is a key.
                while (value > 0L) {
                    delay(1000L)
                    value = service.askingUntil - now()
                }
            }
            // The countdown is clamped to zero for display, so the last tick reads 0 rather than a
            // negative time.
            InlineNotice(
                title = stringResource(R.string.capture_health_presence_title),
                icon = "front_hand",
                modifier = Modifier.testTag("meeting-presence-ask"),
                body = stringResource(
                    R.string.capture_health_presence_meeting,
                    openFor(service.elapsed),
                    captureTime(left.coerceAtLeast(0L)),
                ),
                actionText = stringResource(R.string.capture_health_presence_continue),
                onAction = { action("presence-continue") },
                secondaryText = stringResource(R.string.capture_health_stop_save),
                onSecondary = { action("finish") },
            )
        } else if (service.hold == TransmissionHold.PRESENCE && !presenceDismissed) {
            // Dismissing only hides this notice for the current take and hold. The transmission
            // stays held until "transmission-resume" or "finish" is sent.
            InlineNotice(
                title = stringResource(R.string.capture_health_held_title),
                icon = "pause_circle",
                modifier = Modifier.testTag("meeting-presence-held"),
                body = stringResource(R.string.capture_health_held_detail),
                actionText = stringResource(R.string.capture_health_resume),
                onAction = { action("transmission-resume") },
                onDismiss = { presenceDismissed = true },
                secondaryText = stringResource(R.string.capture_health_stop_save),
                onSecondary = { action("finish") },
            )
        }
        // This check stands apart from the presence branch, so the other-device notice can appear
        // next to a presence ask.
        if (service.hold == TransmissionHold.OTHER_DEVICE) {
            // No Resume here: the take is offered for takeover instead.
            InlineNotice(
                title = stringResource(R.string.capture_health_other_title),
                icon = "swap_horiz",
                modifier = Modifier.testTag("meeting-other-device"),
                body = stringResource(R.string.capture_health_other_detail),
                actionText = stringResource(R.string.capture_health_takeover),
                onAction = { action("takeover") },
                secondaryText = stringResource(R.string.capture_health_stop_save),
                onSecondary = { action("finish") },
            )
        }
        // Called on every pass, so that its own remembered dismissal keeps its slot in composition
        // whatever the holds above are doing.
        LiveTextLossNotice(service, action)
        // This is an Info notice with no buttons and no dismiss, so it shows for as long as the
        // hold stays SILENCE.
        if (service.hold == TransmissionHold.SILENCE) {
            InlineNotice(
                title = stringResource(R.string.capture_health_silence_title),
                icon = "pause_circle",
                modifier = Modifier.testTag("meeting-silence-pause"),
                body = stringResource(R.string.capture_health_silence_detail),
                severity = NoticeTone.Info,
            )
        }
    }
}

/**
 * Why live text stopped, shown with the copy of the matching RoomNotice. A loss to another
 * device is covered by the other-device notice and shows nothing here.
 */
@Composable
private fun LiveTextLossNotice(state: CaptureServiceState, action: (String) -> Unit) {
    // When there is no loss, nothing is remembered or drawn.
    val loss = state.liveTextLoss ?: return
    // The dismissal holds for this take and this loss only.
    val takeId = state.sessionId
    // A different loss value or a new take resets the flag, so a later loss is shown even after an
    // earlier one was dismissed.
    var dismissed by remember(takeId, loss) { mutableStateOf(false) }
    if (dismissed) return
    // The when is exhaustive over LiveTextLoss, so adding a new loss value will not compile until
    // it is mapped here.
    val notice = when (loss) {
        LiveTextLoss.CONNECTION -> RoomNotice.CONEXION
        LiveTextLoss.CREDITS -> RoomNotice.SIN_CREDITOS
        LiveTextLoss.PLAN -> RoomNotice.PLAN_SIN
        LiveTextLoss.SESSION -> RoomNotice.SESION
        LiveTextLoss.OTHER_DEVICE -> return
    }
    // The Play edition flag is passed into the copy lookup and also decides below whether an
    // upgrade action exists.
    val playEdition = LocalPlayEdition.current
    // The platform is always MEET here, whatever meeting the capture belongs to.
    val copy = roomNoticeCopy(
        notice = notice,
        platform = MeetingPlatform.MEET,
        play = playEdition,
    )
    val onAction: (() -> Unit)? = when (loss) {
        // The Play edition shows no upgrade button.
        LiveTextLoss.CREDITS, LiveTextLoss.PLAN ->
            if (playEdition) null
            else ({ PlanLink.requested.value = true })
        // A session loss asks the caller to sign in. A connection loss falls to the else branch
        // and gets no button.
        LiveTextLoss.SESSION -> ({ action("sign-in") })
        else -> null
    }
    // The button label is the first action in the copy, and it is shown only when an action
    // exists. This keeps the Play edition free of upgrade buttons even if the copy lists one.
    InlineNotice(
        title = copy.title,
        icon = notice.icon,
        modifier = Modifier.testTag("meeting-live-loss"),
        body = copy.body,
        actionText = if (onAction != null) copy.actions.firstOrNull() else null,
        onAction = onAction,
        onDismiss = { dismissed = true },
    )
}

/** True when the mic is silent during the take that [item] belongs to. */
fun CaptureServiceState.micSilentFor(item: CaptureItem?): Boolean =
    micSilent && sessionId != null && sessionId == item?.row?.id

/**
 * The silent-mic notice: a mic test with its readout, and a switch that opens the list of
 * inputs to pick another mic.
 */
@Composable
fun MicSilentNotice(
    modifier: Modifier = Modifier,
    /** Supplies the inputs shown when the list opens. */
    inputs: () -> List<MicInput> = { emptyList() },
    selected: String? = null,
    pick: (MicInput) -> Unit = {},
    /** The mic in use; null or blank uses the generic title. */
    name: String? = null,
    /** Runs one mic check; true when sound was heard. */
    test: suspend () -> Boolean = { false },
    /** The test readout to start with. */
    initialTest: MicTest? = null,
    /** Whether the input list starts open. */
    initialList: Boolean = false,
    /** Minutes of silence; above 0 the title names them. */
    minutes: Long = 0L,
    /** The mic reports quiet input rather than none. */
    quiet: Boolean = false,
) {
    val palette = LocalNotesPalette.current
    // The readout starts at initialTest. It is null unless supplied, and then no readout line
    // appears until the first test.
    var testing by remember { mutableStateOf(initialTest) }
    var showList by remember { mutableStateOf(initialList) }
    // Each press of the test button bumps this and starts a new check.
    var runs by remember { mutableStateOf(0) }
    // The effect is only entered after the first press, so initialTest survives until the user
    // tests. Each new value of runs cancels any check still running and starts another.
    if (runs > 0) {
        LaunchedEffect(runs) {
            // LISTENING is shown while test() suspends and is then replaced by SOUND or SILENT
            // from its Boolean result.
            testing = MicTest.LISTENING
            testing = if (test()) MicTest.SOUND else MicTest.SILENT
        }
    }
    Column(
        modifier = modifier.testTag("mic-silent-notice"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The branches are checked in order: with minutes 3 and quiet true, the long-silence title
        // wins and the quiet wording is not used.
        val heading = when {
            minutes > 0L -> stringResource(R.string.capture_health_mic_long_title, minutes)
            quiet && name.isNullOrBlank() -> stringResource(R.string.capture_health_mic_quiet_title)
            // Here name is known to be non-blank. The elvis operator only satisfies the nullable
            // type.
            quiet -> stringResource(R.string.mic_choice_quiet_named, name ?: "")
            name.isNullOrBlank() -> stringResource(R.string.capture_health_mic_title)
            else -> stringResource(R.string.mic_choice_title_named, name)
        }
        // Test bumps the run counter. Switch toggles the input list open and closed.
        InlineNotice(
            title = heading,
            icon = "mic_off",
            body = stringResource(R.string.capture_health_mic_detail),
            severity = NoticeTone.Error,
            actionText = stringResource(R.string.capture_health_mic_test),
            onAction = { runs += 1 },
            secondaryText = stringResource(R.string.capture_health_mic_switch),
            onSecondary = { showList = !showList },
        )
        // Nothing is drawn while testing is null. Each result maps to its own line, and only SOUND
        // gets the ok colour.
        testing?.let { result ->
            val line = stringResource(
                when (result) {
                    MicTest.LISTENING -> R.string.capture_health_mic_testing
                    MicTest.SOUND -> R.string.capture_health_mic_ok
                    MicTest.SILENT -> R.string.capture_health_mic_still
                },
            )
            // The polite live region lets accessibility services announce each new readout without
            // interrupting.
            NText(
                text = line,
                size = 13,
                color = if (result == MicTest.SOUND) palette.ok else palette.sec,
                modifier = Modifier.padding(start = 12.dp).testTag("mic-test-result")
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        if (showList) {
            // Inputs are read when the list opens. Closing the list removes this remembered value,
            // so reopening reads the inputs again.
            val list = remember(showList) { inputs() }
            MicInputList(list, selected, pick)
        }
    }
}

/** The mic inputs as a single-choice list; the selected one carries a check mark. */
@Composable
fun MicInputList(
    options: List<MicInput>,
    selected: String?,
    pick: (MicInput) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalNotesPalette.current
    Column(
        modifier = modifier.testTag("mic-inputs"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (input in options) {
            // Matching is by key against the selected key. A null selected checks any input whose
            // key is null.
            val checked = input.key == selected
            // The Box carries the radio semantics, so accessibility services see single-choice
            // rows with a selection state around each OptionRow.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.semantics {
                    this.selected = checked
                    role = Role.RadioButton
                },
            ) {
                OptionRow(
                    action = LibraryAction(
                        icon = "mic",
                        click = { pick(input) },
                        label = input.label,
                    ),
                    trailing = { if (checked) Symbol("check", 18, palette.primary) },
                )
            }
        }
        // With at most one real input there is nothing to switch to.
        if (options.count { it.key != null } <= 1) {
            // Example: one input with a null key plus one real mic counts as 1, so the hint
            // appears under the list.
            NText(
                text = stringResource(R.string.capture_health_mic_none),
                size = 12,
                color = palette.ter,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
    }
}

/** Names the mic that was used instead of the chosen one, or that refused. Dismissable. */
@Composable
fun MicFallbackNotice(
    fallback: MicFallback,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {},
) {
    // The body names the fallback mic in both cases. Only the wording differs, depending on
    // whether the chosen mic refused.
    InlineNotice(
        title = stringResource(R.string.mic_choice_fallback_title),
        icon = "mic",
        modifier = modifier.testTag("mic-fallback-notice"),
        body = stringResource(
            if (fallback.refused) R.string.mic_choice_refused_detail
            else R.string.mic_choice_fallback_detail,
            fallback.name,
        ),
        severity = NoticeTone.Info,
        onDismiss = onDismiss,
    )
}

/** The fallback notice wired to [MicChoice]: shows nothing until a fallback happens. */
@Composable
fun LiveMicFallbackNotice(modifier: Modifier = Modifier) {
    // The notice appears and disappears as MicChoice.fallback moves between a value and null.
    // Dismissing goes through MicChoice.dismissFallback.
    val fallback by MicChoice.fallback.collectAsState()
    fallback?.let { MicFallbackNotice(fallback = it, modifier = modifier, onDismiss = { MicChoice.dismissFallback() }) }
}

/**
 * Whether the recorder heard anything within [millis]: true when [ChunkedDictationRecorder.heardAt]
 * reports a time from the start of the wait on, false on timeout.
 */
suspend fun heardWithin(millis: Long = 3000L): Boolean {
    // The start time is taken before waiting, so only sound heard from this moment on counts.
    val since = System.currentTimeMillis()
    // On timeout withTimeoutOrNull returns null, which turns into false. Any matching heardAt
    // value returns true.
    return withTimeoutOrNull(millis) {
        // first suspends until heardAt emits a time at or after since, then stops collecting.
        ChunkedDictationRecorder.heardAt.first { it >= since }
    } != null
}

/** The silent-mic notice wired to [MicChoice] and the recorder. */
@Composable
fun LiveMicSilentNotice(modifier: Modifier = Modifier, minutes: Long = 0L) {
    // The context is captured for MicChoice.inputs and MicChoice.pick, which run later from the
    // notice's lambdas.
    val context = LocalContext.current
    val chosen by MicChoice.key.collectAsState()
    val inUse by MicChoice.inUse.collectAsState()
    val quiet by ChunkedDictationRecorder.micQuiet.collectAsState()
    // The chosen key marks the selected row and the in-use mic names the title. Each test waits up
    // to the 3000 ms default of heardWithin.
    MicSilentNotice(
        modifier = modifier,
        inputs = { MicChoice.inputs(context) },
        selected = chosen,
        pick = { MicChoice.pick(context, it) },
        name = inUse,
        test = { heardWithin() },
        minutes = minutes,
        quiet = quiet,
    )
}

/**
 * The take's mic tools: the test readout while testing or once a result exists, and the
 * input list while switching.
 */
@Composable
fun MicTakeTools(switching: Boolean, testing: Boolean, result: MicProbe.Result?, modifier: Modifier = Modifier) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    val chosen by MicChoice.key.collectAsState()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Testing takes priority over an earlier result: the readout shows the speak prompt until
        // testing turns false.
        if (testing || result != null) {
            // Passing null while testing selects the prompt in micProbeText. The ok colour appears
            // only for a finished VOICE result.
            NText(
                text = micProbeText(if (testing) null else result),
                size = 13,
                color = if (!testing && result == MicProbe.Result.VOICE) palette.ok else palette.sec,
                modifier = Modifier.testTag("mic-test-result").semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        if (switching) {
            // The inputs are read once each time switching turns on, because this remember leaves
            // composition whenever the branch does.
            val inputs = remember { MicChoice.inputs(context) }
            MicInputList(inputs, chosen, { MicChoice.pick(context, it) })
        }
    }
}

/** The readout for a mic probe; null means the probe is still running. */
@Composable
fun micProbeText(result: MicProbe.Result?): String = stringResource(
    when (result) {
        // SILENT reuses the still-silent line of the capture notice, so the probe and the live
        // test read the same.
        null -> R.string.voice_issue_test_speak
        MicProbe.Result.VOICE -> R.string.voice_issue_test_voice
        MicProbe.Result.SOUND -> R.string.voice_issue_test_sound
        MicProbe.Result.SILENT -> R.string.capture_health_mic_still
        MicProbe.Result.FAILED -> R.string.voice_issue_test_failed
    },
)

/** The name of the last used mic, or the generic "your mic" when none is known. */
@Composable
fun takeMicName(): String =
    MicChoice.lastUsed.collectAsState().value
        ?: stringResource(R.string.voice_issue_your_mic)
