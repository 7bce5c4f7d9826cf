/*
 * Left out of the build (see README): a second form of the meeting capture screen that nothing
 * calls, written against types no file holds (AppLanguage, UserPreferences, MeetingRecord,
 * CapturePaperField, haze …). Moved here from CaptureSurface.kt unchanged.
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

/*
 * Draws the meeting capture screen: a paper background, a floating header, a scrolling column with
 * an orb, a waiting message, a live amplitude strip and a Start button, plus a half sheet that
 * asks the user to confirm a notice before the meeting starts. Screen-local flags such as
 * showHalfSheet, rememberNotice, lowPower and localModelReady come from the view state built from
 * the preferences, reduce-motion and data-saver inputs. The meeting status decides which controls
 * appear. Start runs in two steps: the button only opens the sheet, and the sheet's call-to-action
 * is what calls onStart.
 */
@Composable
fun CaptureSurface(
    lang: AppLanguage,
    p: NotesPalette,
    preferences: UserPreferences,
    reduceMotion: Boolean,
    dataSaver: DataSaverState,
    records: List<MeetingRecord>,
    activeMeetingId: String?,
    userInitial: String,
    onOpenMenu: () -> Unit,
    onUpdatePreferences: (UserPreferenceUpdate) -> Unit,
    onStart: (String) -> Unit,
    onStop: () -> Unit,
    onTogglePause: () -> Unit,
    runningTick: Long,
    amplitudes: List<Float>,
    bars: List<AudioLevelBar>,
    elapsedSeconds: Int,
    status: MeetingStatus,
    errorMessage: String?,
    savedCount: Int,
) {
    // The remembered view state holds the sheet and checkbox flags, so they survive recomposition
    // while the screen stays in composition.
    val state = rememberCaptureViewState(preferences, reduceMotion, dataSaver)
    val haze = rememberHazeState()
    val scrollState = rememberScrollState()
    val isRunning = status == MeetingStatus.Running
    val isStopping = status == MeetingStatus.Stopping
    // derivedStateOf recomputes atTop only when the threshold is crossed, not on every pixel of
    // scroll. For example, offsets 0–5 count as top and 6 or more count as scrolled.
    val atTop by remember {
        derivedStateOf { scrollState.value < 6 }
    }
    Box(Modifier.fillMaxSize().background(p.bg)) {
        CapturePaperField(p, reduceMotion, haze)
        // The header is drawn over the content rather than in a layout slot. It dims once the
        // column leaves the top, and its auto-detect toggle sends a copy of the current
        // preferences with only autoDetectMeetings changed.
        CaptureHeader(
            p = p,
            floating = true,
            dimmed = !atTop,
            visible = true,
            lang = lang,
            userInitial = userInitial,
            localMode = preferences.localMode,
            autoDetect = preferences.autoDetectMeetings,
            onOpenMenu = onOpenMenu,
            onAutoDetectChange = { value ->
                onUpdatePreferences(UserPreferenceUpdate { current -> current.copy(autoDetectMeetings = value) })
            },
        )
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives this column the height the outer column has left over. The
            // nestedScroll connection is placed before verticalScroll so it sees the scroll deltas
            // that verticalScroll produces. The top padding keeps the first content below the
            // floating header.
            Column(
                Modifier.weight(1f).nestedScroll(pinTopScrollConnection(scrollState))
                    .verticalScroll(scrollState).padding(top = 66.dp, bottom = 166.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This marks a source in the same haze state that was handed to CapturePaperField.
                Box(Modifier.hazeSource(haze))
                CaptureOrb(
                    p = p,
                    running = isRunning,
                    stopping = isStopping,
                    reduceMotion = reduceMotion,
                    lowPower = state.lowPower,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp, CenterHorizontally)) {
                    // Four sparkle icons are drawn; only the middle two are strong and use the
                    // primary colour.
                    listOf(false, true, true, false).forEach { strong ->
                        NIcon(
                            "auto-awesome",
                            14,
                            if (strong) p.primary else p.hair,
                            strong,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The second line ends in a hyphen drawn in monospace with the primary colour,
                // while the rest uses the headline style.
                Text(
                    buildAnnotatedString {
                        append(ct(C.NotesWaiting))
                        append("\n")
                        append(ct(C.NotesWaiting2))
                        withStyle(
                            SpanStyle(
                                color = p.primary,
                                fontFamily = FontFamily.Monospace,
                            ),
                        ) { append("-") }
                    },
                    color = p.text,
                    style = MaterialTheme.typography.headlineSmall.copy(textAlign = TextAlign.Center),
                )
                Spacer(Modifier.height(6.dp))
                NText(
                    ct(C.NotesWaitingBody),
                    14,
                    textAlign = TextAlign.Center,
                    color = p.dim,
                    modifier = Modifier.widthIn(max = 292.dp),
                    lineHeight = 21.7f,
                )
                Spacer(Modifier.height(18.dp))
                Box(
                    Modifier.widthIn(max = 320.dp).fillMaxWidth().padding(horizontal = 16.dp)
                        .heightIn(min = 56.dp).background(p.glass, RoundedCornerShape(22.dp))
                        .hairlineBorder(p.hair, 22.dp).padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    // Only the newest 37 amplitudes are kept, one for each of the 37 bar slots
                    // drawn below.
                    val list = amplitudes.takeLast(37)
                    // Only the last slot, which draws the newest sample, is flagged 1 when any
                    // amplitude is present; with none, no slot is flagged.
                    val list2 = List(37) { index -> if (list.isNotEmpty() && index == 36) 1 else 0 }
                    Svg(
                        p.primary.copy(alpha = 0.85f),
                        Modifier.matchParentSize().padding(horizontal = 14.dp, vertical = 12.dp).alpha(
                            if (isRunning && !state.lowPower) {
                                0.96f
                            } else {
                                0.76f
                            }
                        ),
                    ) {
                        // Each slot is one thirty-seventh of the width, and every bar is centred
                        // on the vertical midline cy.
                        val spaceW = size.width / 37f
                        val cy = size.height / 2f
                        val space = spaceW * 0.4f
                        val iterator = list2.iterator()
                        var i2 = 0
                        while (iterator.hasNext()) {
                            val i3 = iterator.next()
                            val left = i2.toFloat() * spaceW
                            // Bar height is the canvas height times (0.18 + 0.62 × amplitude),
                            // with a floor of 3.5 px. An amplitude of 1 gives 0.8 of the height
                            // and 0 gives 0.18. The index list.size − 37 + i2 is clamped at 0, so
                            // when there are fewer than 37 samples the leading slots all read the
                            // first sample. The 0.18 fallback is used only when the list is empty.
                            val depth = max(3.5f, size.height * (0.18f + (list.getOrElse(
                                (list.size - 37 + i2).coerceAtLeast(0)
                            ) { 0.18f } * 0.62f)))
                            // Rounded corners and the primary colour apply only to a flagged slot
                            // that falls in positions 3 to 5. Any other flagged slot is drawn in
                            // dimmed text colour, and unflagged slots are drawn as
                            // hairline-coloured rectangles.
                            val radius =
                                if (i3 != 0 && i2 in 3..5) {
                                    CornerRadius(
                                        space,
                                        space
                                    )
                                } else {
                                    CornerRadius.Zero
                                }
                            // Each bar is 0.58 of its slot wide and starts 0.22 into the slot,
                            // which leaves a gap between neighbours.
                            drawRoundRect(
                                color = if (i3 != 0 && i2 in 3..5) {
                                    p.primary
                                } else {
                                    if (i3 != 0) p.text.copy(alpha = 0.4f) else p.hair.copy(alpha = 0.7f)
                                },
                                topLeft = Offset(
                                    left + spaceW * 0.22f,
                                    cy - depth / 2f
                                ),
                                size = Size(spaceW * 0.58f, depth),
                                cornerRadius = radius
                            )
                            // i2 moves in step with the iterator, so it always matches the index
                            // of the flag being drawn.
                            i2++
                        }
                    }
                }
                // The notice changes to its listening wording only while the status is Running.
                TypicalNotice(
                    ct(if (isRunning) C.NoticeListening else C.Notice),
                    p,
                )
                // The error text appears only when a message is present, and it clears as soon as
                // the caller passes null.
                if (errorMessage != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        errorMessage,
                        color = p.danger,
                        modifier = Modifier.padding(horizontal = 20.dp),
                        textAlign = TextAlign.Center,
                    )
                }
                // The Start button is hidden while running or stopping, so a second start cannot
                // be queued. It stays disabled until the local model is ready.
                if (!isRunning && !isStopping) {
                    Spacer(Modifier.height(5.dp))
                    // A click only opens the confirmation sheet; the meeting starts from the
                    // sheet's own button.
                    Button(
                        onClick = { state.showHalfSheet = true },
                        enabled = state.localModelReady,
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = p.primary,
                            contentColor = p.onPri,
                            disabledContainerColor = p.raised,
                            disabledContentColor = p.dim,
                        ),
                        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().height(52.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(
                                8.dp,
                                CenterHorizontally
                            ), verticalAlignment = Alignment.CenterVertically
                        ) {
                            NIcon("graphic-eq", 16, p.onPri)
                            NText(
                                ct(C.Start),
                                14,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
        // The sheet enters composition only while the flag is true. Closing it resets the flag,
        // which removes the sheet again.
        if (state.showHalfSheet) {
            HalfSheet(
                visible = state.showHalfSheet,
                onClose = { state.showHalfSheet = false },
                p = p,
                heightFraction = 0.46f,
            ) {
                // weight(1f) lets the notice text scroll inside the sheet's 0.46 height fraction
                // while the call-to-action below stays in view.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Symbol("record_voice_over", 24, p.primary)
                    NText(
                        ct(C.Notice),
                        20,
                        fontWeight = FontWeight.SemiBold,
                    )
                    NText(
                        ct(C.NoticeBody),
                        14,
                        color = p.sec,
                        lineHeight = 21.7f
                    )
                    // Tapping anywhere in the 48 dp row flips rememberNotice. The checkbox writes
                    // the same flag, so both paths stay in agreement.
                    Row(
                        Modifier.heightIn(min = 48.dp)
                            .clickable { state.rememberNotice = !state.rememberNotice },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        WaCheckbox(
                            checked = state.rememberNotice,
                            onCheckedChange = { state.rememberNotice = it },
                        )
                        NText(ct(C.Remember), 14)
                    }
                }
                // The sheet closes and onStart is called with the String supplied by
                // CaptureCta.
                CaptureCta(
                    label = ct(C.Start),
                    testTag = "start-meeting",
                    onClick = { id ->
                        state.showHalfSheet = false
                        onStart(id)
                    },
                )
            }
        }
        // The onboarding layer is composed only when showOverlap is false, and its dismiss and
        // settings callbacks do nothing here.
        if (!state.showOverlap) {
            OnboardingTributary(
                p = p,
                visible = true,
                onDismiss = {},
                settingsRef = null,
                onOpenSettings = {},
            )
        }
    }
}
