/*
 * Drives the virtual-meeting entry flow of the capture screen, working on one shared
 * CaptureViewState. meetingStep turns text commands into page and field changes. Choosing the
 * virtual kind snapshots the current capture options before overwriting the summary and
 * destination, and restoreMeetingOptions puts them back and drops the snapshot. openMeetingFrom is
 * the final step: it takes either the saved last meeting or a single reading of the link field,
 * and stops on an already-open meeting, a running recording or an outside call. Otherwise it saves
 * the meeting, calls the open callback and resets the entry fields. rememberMeetingStartPhone
 * re-reads the phone checks and the recent meeting on every resume.
 */
package com.alrerix.android.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.meeting.EntryTrail
import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.LinkReading
import com.alrerix.android.meeting.MeetingBus
import com.alrerix.android.meeting.MeetingChecks
import com.alrerix.android.meeting.MeetingEngines
import com.alrerix.android.meeting.MeetingLink
import com.alrerix.android.meeting.MeetingPlatform
import com.alrerix.android.meeting.PageLayout
import com.alrerix.android.meeting.VirtualMeeting
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.WaTokens.Space
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.font.FontWeight
import java.text.NumberFormat
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.foundation.clickable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import com.alrerix.android.capture.SpeakerCount
import org.json.JSONObject

/** How long (one day) a saved meeting is offered again. */
const val LAST_MEETING_MS: Long = 86_400_000L

/**
 * meetingStepBack returns null for MeetingKind and MeetingShared, so both pages of the flow have
 * no back step.
 */
val MEETING_START_PAGES: Set<CapturePage> = setOf(
  CapturePage.MeetingKind,
  CapturePage.MeetingLink,
  CapturePage.MeetingReview,
  CapturePage.MeetingOtherApp,
  CapturePage.MeetingNoLink,
  CapturePage.MeetingBusy,
  CapturePage.MeetingOpenAlready,
  CapturePage.MeetingInApp,
  CapturePage.MeetingShared,
)

/** The page a back step leads to, or null when the flow has no earlier page. */
fun meetingStepBack(page: CapturePage): CapturePage? = when (page) {
  // Only the link page leads back to the kind choice; every result page below returns to the link
  // page.
  CapturePage.MeetingLink -> CapturePage.MeetingKind
  CapturePage.MeetingReview,
  CapturePage.MeetingOtherApp,
  CapturePage.MeetingNoLink,
  CapturePage.MeetingBusy,
  CapturePage.MeetingOpenAlready,
  CapturePage.MeetingInApp -> CapturePage.MeetingLink
  else -> null
}

/** Reads the link field; a pick narrows a two-way or asking read to the chosen link. */
fun CaptureViewState.meetingReading(): LinkReading? {
  // With no pick, the raw reading is returned. A pick that matches no option's URL leaves a Two or
  // Ask reading unchanged, so a stale pick keeps the choice open.
  val reading = MeetingLink.read(meetingLink) ?: return null
  val pick = meetingPick ?: return reading
  return when (reading) {
    is LinkReading.Two -> reading.options.firstOrNull { it.link.url == pick } ?: reading
    is LinkReading.Ask -> reading.found.takeIf { it.link.url == pick } ?: reading
    else -> reading
  }
}

/**
 * Replaces any earlier snapshot, so only the options from the latest virtual-kind choice can be
 * restored.
 */
fun CaptureViewState.backupMeetingOptions() {
  meetingBackup = MeetingOptionsBackup(
    summary = summary,
    language = language,
    diarization = diarization,
    speakersPick = speakersPick,
    speakersPickFor = speakersPickFor,
    destination = destination,
    folder = folder,
    target = target,
    anchor = anchor,
    baseHash = baseHash,
    slot = slot,
  )
}

/**
 * Does nothing when there is no snapshot. Because the snapshot is cleared at the end, a second
 * call is a no-op.
 */
fun CaptureViewState.restoreMeetingOptions() {
  val backup = meetingBackup ?: return
  summary = backup.summary
  language = backup.language
  diarization = backup.diarization
  speakersPick = backup.speakersPick
  speakersPickFor = backup.speakersPickFor
  destination = backup.destination
  folder = backup.folder
  target = backup.target
  anchor = backup.anchor
  baseHash = backup.baseHash
  slot = backup.slot
  meetingBackup = null
}

/**
 * Moves the meeting-entry flow.
 */
fun meetingStep(
  state: CaptureViewState,
  command: String,
  arg: String?,
  openNote: String?,
): Boolean {
  // Every branch returns true except meeting-back from a page without an earlier step. Unknown
  // commands change nothing and still return true.
  return when (command) {
    "meeting-kind" -> {
      state.meetingVoiceWaiting = false
      state.meetingFromLast = false
      state.meetingCopied = null
      if (arg == "virtual") {
        // The snapshot must be taken before the summary and destination are overwritten, or
        // leaving the flow could not restore them.
        if (state.meetingBackup == null) state.backupMeetingOptions()
        state.summary = AppSettings.meetingSummary
        // The open note becomes the destination only when neither a note nor a folder was chosen.
        if (state.destination == null && state.folder == null) {
          state.destination = openNote
        }
        state.page = CapturePage.MeetingLink
        true
      } else {
        // Only virtual meetings have a start flow; any other kind shows a notice.
        state.page = CapturePage.Notice
        true
      }
    }
    "meeting-pick" -> { state.meetingPick = arg; true }
    "meeting-clear" -> {
      state.meetingLink = ""
      state.meetingPick = null
      state.meetingLinkError = null
      state.meetingCopied = null
      true
    }
    "meeting-other" -> { state.page = CapturePage.MeetingOtherApp; true }
    "meeting-no-link" -> { state.page = CapturePage.MeetingNoLink; true }
    "meeting-back" -> {
      // These flags are cleared even when the back step fails and false is returned.
      state.meetingCopied = null
      state.meetingFromLast = false
      val previous = meetingStepBack(state.page) ?: return false
      state.page = previous
      true
    }
    "meeting-review" -> { state.page = CapturePage.MeetingReview; true }
    "meeting-shared-open", "meeting-organize" -> {
      state.page = CapturePage.MeetingLink
      true
    }
    else -> true
  }
}

// Small screens and large font scales get the compact sheet.
@Composable
private fun compactSheet(): Boolean {
  // Example: a 720dp tall, 360dp wide screen is compact because its width is under 380, whatever
  // the font scale.
  val configuration = LocalConfiguration.current
  return configuration.screenHeightDp < 700 ||
    configuration.screenWidthDp < 380 ||
    LocalDensity.current.fontScale > 1.15f
}

/**
 * Open the meeting read from the field, or the saved last meeting when that was asked for.
 * Stops on a page instead when a meeting is already open, a recording runs, or a call is
 * going on elsewhere.
 */
fun openMeetingFrom(
  context: Context,
  state: CaptureViewState,
  here: Boolean,
  recording: Boolean,
  meetAvailable: Boolean = MeetingEngines.available(PageLayout.of(MeetingPlatform.MEET).engine),
  callInProgress: Boolean = MeetingChecks.callInProgress(context),
  open: (MeetingLink, String?, String?) -> Unit,
): Boolean {
  // The saved meeting is consulted only while meetingFromLast is set.
  val saved = if (state.meetingFromLast) LastMeeting.read(context) else null
  val found = if (saved != null) {
    // A saved URL that no longer parses gives a null found, which ends in the no-meeting branch
    // below.
    MeetingLink.parse(saved.url)?.let { LinkReading.Found(it, "", saved.passcode) }
  } else {
    // Only a single Found reading can open; Two and Ask readings become null here.
    state.meetingReading() as? LinkReading.Found
  }
  // Meet links also need an available engine; links of other platforms always pass this check.
  if (found != null && (found.link.platform != MeetingPlatform.MEET || meetAvailable)) {
    // An already-open meeting wins over the recording and call checks.
    val stop = if (!MeetingBus.state.value.open && !VirtualMeeting.open) {
      when {
        recording -> CapturePage.MeetingBusy
        // An ongoing call stops the entry only when here is false.
        !here && callInProgress -> CapturePage.MeetingInApp
        else -> null
      }
    } else {
      CapturePage.MeetingOpenAlready
    }
    if (stop != null) {
      // The in-app confirmation keeps the from-last request for the next attempt.
      if (stop != CapturePage.MeetingInApp) state.meetingFromLast = false
      TechLog.i("meeting", "entry not opened: stopped at ${stop.name}")
      state.page = stop
      return false
    }
    // Reopening the last meeting sends output to its saved note and drops any chosen folder.
    if (saved != null) {
      state.destination = saved.noteId
      state.folder = null
    }
    val destination = state.destination
    // Stores this meeting as the new last one, stamped with the current time and keeping the saved
    // sessionId on a reopen, so rememberMeetingStartPhone offers it for LAST_MEETING_MS.
    LastMeeting.save(
      context,
      LastMeeting.Saved(found.link.url, found.passcode, destination, saved?.sessionId, System.currentTimeMillis()),
    )
    val platform = found.link.platform.name.lowercase(Locale.ROOT)
    TechLog.i(
      "meeting",
      "entry link read platform=$platform link=${EntryTrail.shape(found.link)} from=${if (saved != null) "last" else "field"}",
    )
    open(found.link, destination, state.language)
    state.meetingRoomOpenedAt = SystemClock.elapsedRealtime()
    state.meetingVoiceWaiting = false
    // Dropping the snapshot keeps the options chosen in the flow; a later restoreMeetingOptions
    // then does nothing.
    state.meetingBackup = null
    state.page = CapturePage.Meeting
    state.meetingLink = ""
    state.meetingPick = null
    state.meetingFromLast = false
    state.meetingCopied = null
    return true
  }
  // The error is set only for a Meet link with no engine; an empty reading leaves meetingLinkError
  // as it was.
  if (found != null) {
    state.meetingLinkError = MeetingLinkError.MEET_UNAVAILABLE
  }
  TechLog.i(
    "meeting",
    "entry not opened: " + if (found == null) "no meeting read in the field" else "this version has no engine for meet",
  )
  state.meetingFromLast = false
  return false
}

/**
 * Every platform other than MEET is labelled Zoom.
 */
private fun platformName(p: MeetingPlatform): String =
  if (p == MeetingPlatform.MEET) "Meet" else "Zoom"

@Composable
fun rememberMeetingStartPhone(state: CaptureViewState): MeetingStartPhone {
  val context = LocalContext.current
  val usage = LocalAccountUsage.current
  val remaining = usage?.remaining
  // Bumped on every resume so the phone checks and the last meeting are read again.
  var refreshCount by remember { mutableIntStateOf(0) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // Keyed on the lifecycle, so the observer moves to a new lifecycle owner and is removed when the
  // effect leaves composition.
  DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) refreshCount = refreshCount + 1
    }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
  }
  val startMinutes = meetingStartMinutes(remaining, state)
  // The checks are read again whenever a resume bumps refreshCount or the start minutes change.
  val phoneState = remember(refreshCount, startMinutes) { MeetingChecks.read(context, startMinutes) }
  // Re-read on resume and on every page change. Example: a meeting saved 23 hours ago passes the
  // check; one saved 25 hours ago, or one stamped in the future, is not offered.
  val freshFrom = remember(refreshCount, state.page) {
    LastMeeting.read(context)
      ?.takeIf { System.currentTimeMillis() - it.atMs in 0 until LAST_MEETING_MS && MeetingLink.parse(it.url) != null }
  }
  // Remembered without keys, so engine availability is read once while this composable stays in
  // composition.
  val available = remember { MeetingEngines.available(PageLayout.of(MeetingPlatform.MEET).engine) }
  return MeetingStartPhone(freshFrom, phoneState, remaining, available)
}

/*
 * Shows the meeting-start flow inside a half sheet, choosing the body of each step from state.page
 * and reporting every user choice to the caller as a string passed to action. The body scrolls,
 * while MeetingStartFooter sits below it outside the scroll. The phone value, remembered from
 * state by default, is shared by the link step, the review step, the in-app host lookup and the
 * footer. The compact flag is computed once and passed along to keep spacing consistent.
 */
@Composable
fun MeetingStartSheet(
    state: CaptureViewState,
    action: (String) -> Unit,
    phone: MeetingStartPhone = rememberMeetingStartPhone(state),
) {
    // Computed once per composition and reused for the column spacing (8 versus 12) and by the
    // link, no-link and footer steps.
    val compact = compactSheet()
    // imePadding insets the whole sheet by the soft-keyboard height, so the sheet moves up above
    // the keyboard when it opens.
    Box(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both lambdas are remembered with action as the key, so HalfSheet gets the same instances
        // on recomposition until action changes. Back sends "meeting-back" and close sends "back",
        // so the two buttons produce different events.
        val back = remember(action) { { action("meeting-back") } }
        val close = remember(action) { { action("back") } }
        HalfSheet(
            onBack = back,
            onClose = close,
            demiSummary = true,
        ) {
            // weight(1f, fill = false) lets the column shrink to its content but never grow past
            // the space left beside the footer, and verticalScroll handles the overflow. Padding
            // is applied after the scroll, so it scrolls with the content. The test tag follows
            // the page, for example MeetingKind gives "meeting-start-meetingkind".
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .meetingGrow()
                    .padding(
                        start = Space.S16,
                        top = 0.dp,
                        end = Space.S16,
                        bottom = Space.S12,
                    )
                    .testTag("meeting-start-${state.page.name.lowercase()}"),
                verticalArrangement = Arrangement.spacedBy(if (compact) Space.S8 else Space.S12),
                horizontalAlignment = Alignment.Start,
            ) {
                // Any page outside the meeting steps falls to the else branch and leaves the
                // column empty, while the footer still renders.
                when (state.page) {
                    CapturePage.MeetingKind -> KindStep(action)
                    CapturePage.MeetingLink -> LinkStep(state, action, phone, compact)
                    CapturePage.MeetingNoLink -> NoLinkStep(state, action, compact)
                    CapturePage.MeetingReview -> ReviewStep(phone, action)
                    // Two paragraphs at 14 and 13 size use the sec and ter palette tones, so the
                    // second one reads as secondary advice.
                    CapturePage.MeetingOtherApp -> {
                        StepHeader(et("Con otra app, solo tu voz", "With another app, only your voice"), action)
                        NText(
                            et(
                                "Android no deja grabar a los demás en otras apps. Alrerix puede grabar tu voz, pero si la llamada está en este mismo teléfono, Android puede callar tu micrófono en una de las dos.",
                                "Android does not let anyone record the others in other apps. Alrerix can record your voice, but if the call is on this same phone, Android may silence your microphone in one of them.",
                            ),
                            14,
                            LocalNotesPalette.current.sec,
                            lineHeight = 20f,
                        )
                        NText(
                            et(
                                "Si es Zoom o Meet, pide el enlace a quien organiza para grabar a todos.",
                                "If it is Zoom or Meet, ask the organizer for the link to record everyone.",
                            ),
                            13,
                            LocalNotesPalette.current.ter,
                        )
                    }
                    CapturePage.MeetingInApp -> {
                        // Plataforma do link lido; senão, a da última reunião quando o fluxo veio dela.
                        val host = (state.meetingReading() as? LinkReading.Found)?.link?.platform
                            ?: phone.last?.takeIf { state.meetingFromLast }
                                ?.let { MeetingLink.parse(it.url)?.platform }
                        // When neither a found link nor a qualifying last meeting yields a
                        // platform, the title names Zoom. For example, a reading that is not Found
                        // while meetingFromLast is false gives "Leave the Zoom app…".
                        val hostName = host?.let { platformName(it) } ?: "Zoom"
                        Situation(
                            icon = "apps",
                            title = et(
                                "Sal de la app de {0} antes de abrirla aquí",
                                "Leave the {0} app before opening it here",
                                hostName,
                            ),
                            body = et(
                                "Si queda abierta en los dos lados habrá eco y pelearán por el micrófono.",
                                "If it stays open on both sides there will be echo and they will fight over the microphone.",
                            ),
                        )
                    }
                    // Only a Found reading shows the platform and id. Every other reading shows
                    // the "two meetings" text instead.
                    CapturePage.MeetingShared -> {
                        val found = state.meetingReading() as? LinkReading.Found
                        Situation(
                            icon = "share",
                            title = et("¿Grabar esta reunión?", "Record this meeting?"),
                            body = found?.let { f ->
                                et(
                                    "Reunión de {0} · {1}",
                                    "{0} meeting · {1}",
                                    platformName(f.link.platform),
                                    f.id,
                                )
                            } ?: et(
                                "Encontramos dos reuniones. Elige una.",
                                "We found two meetings. Pick one.",
                            ),
                        )
                    }
                    // The busy and already-open pages only show a fixed message. Any way onward is
                    // left to the footer and the sheet's back and close buttons.
                    CapturePage.MeetingBusy -> Situation(
                        icon = "radio_button_checked",
                        title = et("Ya estás grabando", "You are already recording"),
                        body = et(
                            "Vuelve a esa grabación o termínala para empezar otra.",
                            "Go back to that recording or finish it to start another.",
                        ),
                    )
                    CapturePage.MeetingOpenAlready -> Situation(
                        icon = "tab",
                        title = et("Ya tienes una reunión abierta", "You already have a meeting open"),
                        body = et("Sal de ella para entrar a otra.", "Leave it to join another."),
                    )
                    else -> Unit
                }
            }
            // The footer is placed after the scrolling column inside HalfSheet, so it stays
            // visible however long the step content is. It receives the same phone and compact
            // values as the steps.
            MeetingStartFooter(state, action, phone, compact)
        }
    }
}

/*
 * Builds the fixed footer button for each meeting capture page, plus the credit line shown beside
 * the button that opens a meeting link. The footer switches on the current page. Only the link
 * page computes extra state: it reads the link, decides whether it can be opened and asks
 * creditReach for a headline and an optional detail. creditReach reads the shared credits
 * freshness from a composition local and turns the balance into a reach through
 * meetingStartMinutes. Pages not listed draw no footer.
 */
/// Anima el cambio de tamaño salvo que el sistema pida movimiento reducido.
@Composable
private fun Modifier.meetingGrow(): Modifier =
    if (LocalReducedMotion.current) this else this.animateContentSize(WaTokens.Spring.smooth.spec())

/// El CTA fijo al pie de la página de reunión: cada página decide su botón.
@Composable
private fun MeetingStartFooter(
    state: CaptureViewState,
    action: (String) -> Unit,
    phone: MeetingStartPhone,
    compact: Boolean,
) {
    // The palette is read once here so the credits lambda below can use its colors.
    val tokens = LocalNotesPalette.current
    when (state.page) {
        CapturePage.MeetingOtherApp -> CaptureCta(
            et("Grabar mi voz", "Record my voice"), "meeting-voice", action,
        )
        CapturePage.MeetingLink -> {
            val reading = state.meetingReading()
            // Any reading other than Found leaves canOpen false, whatever the platform.
            val found = reading as? LinkReading.Found
            // Un enlace de Meet solo se puede abrir si el teléfono tiene Meet.
            val canOpen = found != null &&
                (found.link.platform != MeetingPlatform.MEET || phone.meetAvailable)
            // The credit line is only built when the meeting can be opened. A button that cannot
            // open the meeting, or a null balance, gets no trailing content.
            val reach = if (canOpen) creditReach(phone.credits, state) else null
            // Read here at the footer level because it decides both whether the detail shows and
            // how many lines it may take.
            val failed = LocalCreditsFreshness.current.failed
            val credits: (@Composable RowScope.() -> Unit)? = reach?.let { (headline, detail) ->
                {
                    Column(Modifier.testTag("meeting-credits")) {
                        NText(headline, 13, tokens.sec, FontWeight.Medium, maxLines = 2)
                        // En modo compacto el detalle solo se muestra si falló la actualización.
                        if (detail != null && (!compact || failed)) {
                            // When the refresh failed, the detail also carries the stale note, so
                            // it may wrap to three lines instead of one.
                            NText(detail, 12, tokens.ter, maxLines = if (failed) 3 else 1)
                        }
                    }
                }
            }
            CaptureCta(
                et("Abrir la reunión", "Open the meeting"), "meeting-open", action, canOpen,
                leading = credits,
            )
        }
        // Situation pages show a primary and a secondary button, and each label is paired with its
        // own tag string.
        CapturePage.MeetingInApp -> SituationCta(
            et("Abrir aquí", "Open here"), "meeting-open-here",
            et("Volver", "Back"), "meeting-back",
            action,
        )
        CapturePage.MeetingShared -> SituationCta(
            et("Abrir la reunión", "Open the meeting"), "meeting-shared-open",
            et("Guardar el enlace en una nota", "Save the link in a note"), "meeting-share-note",
            action,
        )
        CapturePage.MeetingBusy -> SituationCta(
            et("Volver a la grabación", "Back to the recording"), "meeting-recording",
            et("Terminarla", "Finish it"), "meeting-finish-other",
            action,
        )
        CapturePage.MeetingOpenAlready -> SituationCta(
            et("Volver a la reunión", "Back to the meeting"), "meeting-room",
            et("Volver", "Back"), "meeting-back",
            action,
        )
        // The Done button on the review page reuses the same "meeting-back" tag as the Back
        // buttons.
        CapturePage.MeetingReview -> CaptureCta(et("Listo", "Done"), "meeting-back", action)
        else -> Unit
    }
}

/// El texto de créditos bajo el CTA: cuánto alcanza para grabar y el saldo.
@Composable
private fun creditReach(
    credits: Long?,
    state: CaptureViewState,
): Pair<String, String?>? = if (credits == null) {
    // An unknown balance yields no credit text at all.
    null
} else {
    val freshness = LocalCreditsFreshness.current
    // While a refresh is running, only the stale text is shown, as the headline with no detail. If
    // staleCreditsText returns null, nothing is shown.
    if (freshness.updating) {
        staleCreditsText(freshness)?.let { it to null }
    } else {
        // A null reach from meetingStartMinutes makes the whole result null.
        meetingStartMinutes(credits, state)?.let { reach ->
            val numberFormat = NumberFormat.getIntegerInstance(
                LocalConfiguration.current.locales[0],
            )
            // The stale note is appended to the balance line only after a failed refresh.
            val stale = if (freshness.failed) {
                staleCreditsText(freshness)
            } else {
                null
            }
            // Integer grouping follows the first configured locale, so 12500 shows as "12,500" in
            // a US English locale.
            val count = numberFormat.format(credits)
            val line = et(
                "Te quedan {0} créditos",
                "{0} credits left",
                count,
            ) + (stale?.let { " · $it" }.orEmpty())
            // A reach under one minute counts as not enough. For example, a reach of 0.6 gives
            // "Not enough to record" as the headline, with the balance line as the detail.
            if (reach < 1.0) {
                et("No te alcanza para grabar", "Not enough to record") to line
            } else {
                val (amount, unit) = CreditReach.shown(
                    reach,
                    CreditReach.Per.Minute,
                )
                // Converting to Long drops any fraction, so an amount of 2.9 is shown as 2.
                val value = numberFormat.format(amount.toLong())
                // Only the H unit picks the hours phrase, and every other unit falls back to the
                // minutes phrase.
                val phrase = when (unit) {
                    CreditReach.Shown.H -> et(
                        "Te alcanza para unas {0} h",
                        "Enough for about {0} h",
                        value,
                    )

                    else -> et(
                        "Te alcanza para unos {0} min",
                        "Enough for about {0} min",
                        value,
                    )
                }

                // Espacio duro para que el número no quede separado de su unidad.
                phrase.replace("$value ", "$value\u00a0") to line
            }
        }
    }
}


/// El alcance en minutos de los créditos para esta reunión. La cuenta vive en
/// [com.alrerix.android.meeting.MeetingChecks].
fun meetingStartMinutes(credits: Long?, state: CaptureViewState): Double? =
    MeetingChecks.creditMinutes(credits, speakers = state.diarization, translate = state.target != null)

/*
 * Builds the first step of the meeting start flow, where each tap is sent upward as a string token
 * through one onAction callback and the caller decides what it does. KindStep reuses StepHeader
 * with back hidden, then adds two choice rows whose tokens share the "meeting-kind:" prefix.
 */
// This file shows part of the meeting start screen: the step header with its
// optional back control, and the kind-of-meeting step with its two choices.

@Composable
private fun StepHeader(title: String, onAction: (String) -> Unit, showBack: Boolean = true) {
  // The 40dp minimum height keeps the row tall enough for the 36dp back target even beside a short
  // title.
  Row(
    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // When false, no back icon is composed, so this header can never send "meeting-back".
    if (showBack) {
      TouchIcon(
        name = "arrow_back",
        contentDescription = t(L.Back),
        modifier = Modifier.touchArea(36.dp).testTag("meeting-step-back"),
        tint = LocalNotesPalette.current.text,
        size = 36,
        onClick = { onAction("meeting-back") },
      )
    }
    // weight(1f) gives the title the remaining width; its start padding applies only beside the
    // back icon, so a header without one sits flush.
    NText(
      title,
      20,
      weight = FontWeight.SemiBold,
      modifier = Modifier
        .weight(1f)
        .padding(start = if (showBack) WaTokens.Space.s6 else 0.dp)
        .semantics { heading() },
    )
  }
}

/**
 * As the first step, it hides back and sends one token per choice.
 */
@Composable
private fun KindStep(onAction: (String) -> Unit) {
  val palette = LocalNotesPalette.current
  Column(verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s4)) {
    StepHeader(et("Grabar reunión", "Record meeting"), onAction, showBack = false)
    NText(
      et("¿Cómo es la reunión?", "What kind of meeting is it?"),
      13,
      palette.ter,
    )
  }

  // These rows are emitted after the Column, not inside it, so the caller's layout positions them.
  CaptureChoiceRow(
    icon = "videocam",
    label = et("Virtual", "Virtual"),
    detail = et("Zoom y Meet se graban completos desde aquí.", "Zoom and Meet are recorded in full from here."),
    tag = "meeting-virtual",
    tile = ChoiceTile.Accent,
    note = et("Zoom, Meet u otra app", "Zoom, Meet or another app"),
  ) { onAction("meeting-kind:virtual") }

  // Callers that parse the suffix must match the hyphenated "in-person" form.
  CaptureChoiceRow(
    icon = "groups",
    label = et("Presencial", "In person"),
    detail = et("Graba con el micrófono del teléfono.", "Records with the phone's microphone."),
    tag = "meeting-in-person",
    tile = ChoiceTile.Warm,
    note = et("en la sala", "in the room"),
  ) { onAction("meeting-kind:in-person") }
}

/*
 * Renders the meeting-link step as Compose UI. The typed link lives in the shared
 * CaptureViewState, is read by meetingReading, and that reading plus any error decides the field's
 * border colour and which follow-up panel appears. Edits write straight into the state, while
 * paste, clear, open and the panels' own choices are sent as string keys through action. Meet
 * engine warm-up is started from here whenever a Meet link is in view, and the two animated panels
 * below the field are mutually exclusive.
 */
/** The LINK step: the meeting-link field with paste/clear, its reading, and the follow-up panels. */
@Composable
private fun LinkStep(state: CaptureViewState, action: (String) -> Unit, phone: MeetingStartPhone, compact: Boolean) {
    val p = LocalNotesPalette.current
    StepHeader(et("\u00bfEs por Zoom o Meet?", "Is it on Zoom or Meet?"), action)
    val linkLabel = et("Enlace de la reuni\u00f3n", "Meeting link")
    val reading = state.meetingReading()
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
        linkStepOptions(compact, state, action, phone)
    }
    // The visibility test is the exact complement of the one above, so one panel enters while the
    // other exits.
    AnimatedVisibility(visible = found == null, enter = meetingEnter(), exit = meetingExit()) {
        linkStepRows(phone, compact, action)
    }
}

/*
 * Builds parts of the meeting start screen in Compose: a column with meeting options, an optional
 * row of pending checks and a consent box; a column of alternative rows for starting without a
 * pasted link; and the enter and exit transitions for these parts. Every tap reaches the caller
 * through the same onPhone callback as a string key, so the caller tells actions apart only by
 * that key. The transitions read LocalReducedMotion and fall back to plain fades.
 */
/** Opciones de la reunión, comprobaciones pendientes y consentimiento. */
@Composable
private fun linkStepOptions(
    compact: Boolean,
    state: CaptureViewState,
    onPhone: (String) -> Unit,
    phone: MeetingStartPhone,
) {
            // Compact mode narrows the gap between children from s12 to s8.
            Column(
                verticalArrangement = Arrangement.spacedBy(if (compact) WaTokens.Space.s8 else WaTokens.Space.s12),
                horizontalAlignment = Alignment.Start,
            ) {
                MeetingOptions(state = state, action = onPhone, compact = compact)

                // The pending row is left out entirely when there are no checks, so no empty row
                // takes up space.
                if (phone.checks.isNotEmpty()) {
                    PendingRow(pending = phone.checks, onOpen = onPhone)
                }

                ConsentBox(state = state, action = onPhone, compact = compact)
            }
}

/** Filas de alternativas: última reunión, otra app, sin enlace. */
@Composable
private fun linkStepRows(
    phone: MeetingStartPhone,
    compact: Boolean,
    onPhone: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The last-meeting row appears only when phone.last is non-null.
        phone.last?.let { last ->
            val parsed = MeetingLink.parse(last.url)
            // Sin plataforma reconocida se muestra Zoom.
            val platform = parsed?.platform ?: MeetingPlatform.ZOOM
            // The hint names the platform parsed from the last URL and says whether the meeting
            // continues in the same note (noteId present) or starts a new one.
            LinkRow(
                icon = "history",
                title = et("Volver a tu última reunión", "Back to your last meeting"),
                detail = if (last.noteId != null) {
                    et(
                        "{0} · sigue en la misma nota",
                        "{0} · goes on in the same note",
                        platformName(platform),
                    )
                } else {
                    et("{0} · en una nota nueva", "{0} · in a new note", platformName(platform))
                },
                tag = "meeting-last",
                compact = compact,
                onClick = { onPhone("meeting-last") },
            )
        }
        // The anchor here is "meeting-other-app" while the key sent to onPhone is "meeting-other",
        // so the two strings differ for this row.
        LinkRow(
            icon = "call",
            title = et("No, es otra app", "No, it is another app"),
            detail = et("Teams, WhatsApp o una llamada", "Teams, WhatsApp or a call"),
            tag = "meeting-other-app",
            compact = compact,
            onClick = { onPhone("meeting-other") },
        )
        LinkRow(
            icon = "link_off",
            title = et("No tengo el enlace", "I do not have the link"),
            detail = et(
                "Me invitaron en otro aparato, o yo organizo",
                "I was invited on another device, or I organize it",
            ),
            tag = "meeting-no-link",
            compact = compact,
            onClick = { onPhone("meeting-no-link") },
        )
    }
}

/**
 * With reduced motion the part only fades in; otherwise it fades and grows vertically, both on the
 * Smooth spring.
 */
@Composable
private fun meetingEnter(): EnterTransition =
    if (LocalReducedMotion.current) {
        fadeIn()
    } else {
        fadeIn(animationSpec = WaTokens.Spring.Smooth.spec()) +
            expandVertically(animationSpec = WaTokens.Spring.Smooth.spec())
    }

/**
 * The exit uses the Effects spring rather than Smooth, and with reduced motion it only fades out.
 */
@Composable
private fun meetingExit(): ExitTransition =
    if (LocalReducedMotion.current) {
        fadeOut()
    } else {
        fadeOut(animationSpec = WaTokens.Spring.Effects.spec()) +
            shrinkVertically(animationSpec = WaTokens.Spring.Effects.spec())
    }

/*
 * Draws the feedback under a meeting-link field as one Compose column that shows exactly one
 * branch, chosen from the link error or else from the current LinkReading. Each button reports
 * back only through the action callback as a string key such as "meeting-clear" or
 * "meeting-copy:passcode", so all state changes happen in the caller. An error always wins over
 * any reading, and a null reading shows a hint instead. CaptureViewState is read only for
 * meetingCopied, which switches the passcode button's label.
 */
// The LinkSay composable draws the message and actions for a meeting link's reading
// (error, found, two, ask, rejected).
@Composable
private fun LinkSay(
    state: CaptureViewState,
    reading: LinkReading?,
    error: MeetingLinkError?,
    action: (String) -> Unit,
) {
    // The palette is read once here and used only for the passcode row's text colors.
    val p = LocalNotesPalette.current
    // The polite live region makes accessibility services announce this column's new content when
    // the reading changes, without cutting off speech already in progress.
    Column(
        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
    ) {
        // Branches are tried in order, so a non-null error hides any reading. Because the null
        // check on reading comes next, the later branches can smart-cast reading to each subtype.
        when {
            // Un error al leer el enlace.
            error != null -> {
                // The inner when is used as an expression over the enum, so Kotlin requires every
                // MeetingLinkError value to have a branch here, and a new value will not compile
                // until it gets a message.
                Say(
                    text = when (error) {
                        // An empty clipboard has to say what to do next, not just that it is empty.
                        MeetingLinkError.EMPTY_CLIPBOARD ->
                            et(
                                "No hay nada copiado. Copia el enlace de la invitación y toca Pegar.",
                                "Nothing is copied. Copy the link from the invitation and tap Paste.",
                            )
                        MeetingLinkError.MEET_UNAVAILABLE ->
                            et(
                                "Esta versión todavía no abre Meet por dentro. Puedes grabar tu voz.",
                                "This version does not open Meet inside yet. You can record your voice.",
                            )
                    },
                    tone = SayTone.Bad,
                    tag = "meeting-link-error",
                )
                // Sin Meet por dentro, siempre queda grabar su voz.
                if (error == MeetingLinkError.MEET_UNAVAILABLE) {
                    MiniButton(
                        icon = "mic",
                        label = et("Grabar mi voz", "Record my voice"),
                        tag = "meeting-link-voice",
                    ) {
                        // This is the same key the voice-only rejection button sends, so both
                        // routes reach whatever the caller does for "meeting-other".
                        action("meeting-other")
                    }
                }
            }

            // Todavía no hay nada que decir.
            reading == null ->
                Say(
                    text =
                        et(
                            "Sirve el enlace, la invitación completa o el número.",
                            "The link, the whole invitation or the number works.",
                        ),
                    tone = SayTone.Help,
                )

            // Una reunión completa: se lee qué es, no solo "lista".
            reading is LinkReading.Found -> {
                // The platform name and meeting id are passed in the order of the {0} and {1}
                // placeholders, so the message names both the service and the meeting.
                Say(
                    text =
                        et(
                            "Reunión de {0} · {1}",
                            "{0} meeting · {1}",
                            platformName(reading.link.platform),
                            reading.id,
                        ),
                    tone = SayTone.Ok,
                    tag = "meeting-link-found",
                )
                // A host link: tell them to sign in to Zoom.
                if (reading.host) {
                    // The host note and the Meet note are separate ifs, so a found reading can
                    // show neither note, one of them, or both stacked under the main line.
                    Say(
                        text =
                            et(
                                "Es el enlace para iniciar como anfitrión. Inicia sesión en Zoom al entrar.",
                                "This is the link to start as host. Sign in to Zoom when you join.",
                            ),
                        tone = SayTone.Help,
                    )
                }
                // Only on Meet: presenting the screen is not possible inside the app.
                if (reading.link.platform == MeetingPlatform.MEET) {
                    Say(
                        text = et("Dentro de Alrerix no se puede presentar pantalla.", "You cannot present your screen inside Alrerix."),
                        tone = SayTone.Help,
                        tag = "meeting-link-no-share",
                    )
                }
                // The passcode, with a button to copy it.
                reading.passcode?.let { code ->
                    Row(
                        modifier = Modifier.fillMaxWidth().testTag("meeting-passcode"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NText(
                            text = et("Código de acceso:", "Passcode:"),
                            size = 13,
                            color = p.ter,
                        )
                        NText(
                            text = code,
                            size = 13,
                            color = p.ter,
                            weight = FontWeight.Medium,
                            modifier = Modifier.padding(start = WaTokens.Space.s4),
                            selectable = true,
                        )
                        // The click only sends "meeting-copy:passcode". The label turns to
                        // "Copied" only while the caller has set state.meetingCopied to
                        // "passcode".
                        LinkButton(
                            label = if (state.meetingCopied == "passcode") et("Copiado", "Copied") else et("Copiar", "Copy"),
                            tag = "meeting-copy-passcode",
                        ) { action("meeting-copy:passcode") }
                    }
                }
            }

            // Dos reuniones: se elige una.
            reading is LinkReading.Two -> {
                Say(
                    text = et("Encontramos dos reuniones. Elige una.", "We found two meetings. Pick one."),
                    tone = SayTone.Help,
                )
                // The tighter spacing keeps the two choices visually grouped under the question.
                Column(
                    verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
                ) {
                    // The index gives each chip its own tag, "meeting-pick-0" or "meeting-pick-1".
                    // Tapping a chip passes only that option, with the callback, to
                    // linkSayFoundAction.
                    reading.options.forEachIndexed { i, r ->
                        MeetingChip(
                            icon = "videocam",
                            label = "${platformName(r.link.platform)} · ${r.id}",
                            value = null,
                            tag = "meeting-pick-$i",
                        ) { linkSayFound(action, r) }
                    }
                }
            }

            // Un número suelto: se pregunta si es una reunión.
            reading is LinkReading.Ask -> {
                // Only ZOOM gets the meeting-number question. Every other platform falls to the
                // Meet-code question, so a third platform would also be asked about a Meet code.
                val q =
                    if (reading.found.link.platform == MeetingPlatform.ZOOM) {
                        et("¿Es el número de una reunión de Zoom?", "Is it the number of a Zoom meeting?")
                    } else {
                        et("¿Es un código de Meet?", "Is it a Meet code?")
                    }
                Say(
                    text = q,
                    tone = SayTone.Help,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The yes chip is drawn selected as the suggested answer and shows the
                    // candidate id. Confirming hands the whole Ask reading to linkSayAskAction,
                    // not just the id.
                    MeetingChip(
                        icon = "check",
                        label = et("Sí, {0}", "Yes, {0}", reading.found.id),
                        value = null,
                        tag = "meeting-ask-yes",
                        on = true,
                    ) { linkSayAsk(action, reading) }
                    // Declining sends "meeting-clear", so the caller drops the reading rather than
                    // this code.
                    MeetingChip(
                        icon = null,
                        label = et("No, es otra cosa", "No, it is something else"),
                        value = null,
                        tag = "meeting-ask-no",
                    ) { action("meeting-clear") }
                }
            }

            // Un rechazo: el error y, si la hay, su salida en el mismo lugar.
            reading is LinkReading.Rejected -> {
                // This shares the "meeting-link-error" tag with the error branch, so a rejection
                // and a read error can be found by the same tag.
                Say(
                    text = rejectedText(reading),
                    tone = SayTone.Bad,
                    tag = "meeting-link-error",
                )
                // voiceOnly is checked before why, so a voice-only rejection always offers
                // recording, even when why is RECORDING or REGISTER. Any other why value shows
                // only the message, with no button.
                if (reading.voiceOnly) {
                    MiniButton(
                        icon = "mic",
                        label = et("Grabar mi voz", "Record my voice"),
                        tag = "meeting-link-voice",
                    ) { action("meeting-other") }
                } else if (reading.why == LinkReading.Why.RECORDING) {
                    // A RECORDING rejection offers "meeting-transcribe-link" in place of joining.
                    MiniButton(
                        icon = "link",
                        label = et("Transcribir enlace", "Transcribe link"),
                        tag = "meeting-link-transcribe",
                    ) { action("meeting-transcribe-link") }
                } else if (reading.why == LinkReading.Why.REGISTER) {
                    // A REGISTER rejection offers "meeting-register", shown with the open_in_new
                    // icon.
                    MiniButton(
                        icon = "open_in_new",
                        label = et("Registrarme", "Register"),
                        tag = "meeting-link-register",
                    ) { action("meeting-register") }
                }
            }
        }
    }
}

/*
 * Builds the parts of a meeting link picker. Two helpers report a chosen option to a callback as
 * "meeting-pick:" followed by the link's URL. A mapping turns each rejection reason of a
 * LinkReading into a two-language message through et. Small composables draw a status line and a
 * compact button. The status line takes its colors from LocalNotesPalette by tone, so its look
 * depends on whichever palette the composition supplies.
 */
/** Pasa la dirección de una opción de la lista, para reconocer la elegida. */
private fun linkSayFound(onPick: (String) -> Unit, found: LinkReading.Found) {
    // The prefix and the URL are joined into one string, so a link with URL u is reported as
    // "meeting-pick:u".
    onPick("meeting-pick:" + found.link.url)
}

/** Pasa la dirección de una opción dudosa, para reconocer la elegida. */
private fun linkSayAsk(onPick: (String) -> Unit, reading: LinkReading) {
    // The cast requires the reading to be LinkReading.Ask, and any other subtype throws
    // ClassCastException. The reported string has the same form as for a Found option.
    onPick("meeting-pick:" + (reading as LinkReading.Ask).found.link.url)
}

/** La explicación que toca a un intento que la app no puede usar. */
@Composable
private fun rejectedText(rejected: LinkReading.Rejected): String = when (rejected.why) {
    // The when is an expression with no else branch, so every Why value needs its own branch here
    // or the code will not compile.
    LinkReading.Why.WRAPPED -> et(
        "Este enlace pasa por otro sitio. Ábrelo una vez en tu navegador y copia la dirección final.",
        "This link goes through another site. Open it once in your browser and copy the final address.",
    )
    LinkReading.Why.NEW_MEETING -> et(
        "Este enlace crea una reunión nueva y pide iniciar sesión.",
        "This link creates a new meeting and asks you to sign in.",
    )
    LinkReading.Why.RECORDING -> et(
        "Este enlace es de una grabación de Zoom, no de una reunión.",
        "This link is a Zoom recording, not a meeting.",
    )
    LinkReading.Why.REGISTER -> et(
        "Esta reunión pide registrarte. Regístrate y pega aquí el enlace que te llegue.",
        "This meeting asks you to register. Register and paste here the link you receive.",
    )
    LinkReading.Why.ZOOM_NOT_MEETING -> et(
        "Este enlace es de Zoom, pero no de una reunión.",
        "This link is from Zoom, but not a meeting.",
    )
    LinkReading.Why.GOVERNMENT -> et(
        "Este tipo de Zoom no se puede abrir aquí.",
        "This kind of Zoom cannot be opened here.",
    )
    LinkReading.Why.OTHER_APP -> {
        // The app name may be null. In that case an empty string fills the {0} slot of the
        // message.
        val app = rejected.app
        et(
            "Este enlace es de {0}. Android no deja grabar a los demás en esa app.",
            "This link is from {0}. Android does not let anyone record the others in that app.",
            app ?: "",
        )
    }
    LinkReading.Why.NOT_A_MEETING -> et(
        "Este enlace no es de Zoom ni de Meet. Revisa la invitación.",
        "This link is not from Zoom or Meet. Check the invitation.",
    )
}

/**
 * Una línea de estado del selector. Lleva su ícono cuando avisa, y una
 * etiqueta de prueba cuando se le da una.
 */
@Composable
private fun Say(text: String, tone: SayTone, tag: String? = null) {
    val palette = LocalNotesPalette.current
    // Help uses palette.ter, Ok uses palette.ok and Bad uses palette.err. The same color tints
    // both the icon and the text.
    val color = when (tone) {
        SayTone.Help -> palette.ter
        SayTone.Ok -> palette.ok
        SayTone.Bad -> palette.err
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
        verticalAlignment = Alignment.Top,
    ) {
        // Help lines show no icon and use normal weight. Ok lines show check_circle and Bad lines
        // show error, both in medium weight.
        if (tone != SayTone.Help) {
            // The 1 dp top padding moves the 16-size icon down beside the top-aligned text.
            Box(modifier = Modifier.padding(top = 1.dp), contentAlignment = Alignment.TopStart) {
                Symbol(
                    name = if (tone == SayTone.Ok) "check_circle" else "error",
                    size = 16,
                    tint = color,
                    filled = true,
                )
            }
        }
        // Weight 1f lets the text take the rest of the row's width and wrap next to the icon.
        NText(
            text = text,
            size = 13,
            color = color,
            weight = if (tone == SayTone.Help) FontWeight.Normal else FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Un botón pequeño con ícono y etiqueta de prueba. */
@Composable
private fun MiniButton(icon: String, label: String, tag: String, onClick: () -> Unit) {
    // The button always has a height of 38 and is always enabled. The label is its visible text
    // and the tag is set through testTag.
    PrimaryButton(
        label = label,
        icon = icon,
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        height = 38,
        enabled = true,
    )
}

/*
 * Two private composables draw small tappable controls: a text-only link button and a pill-shaped
 * chip with an optional icon and value. Both take colours from LocalNotesPalette, give themselves
 * the Button role for accessibility and carry a test tag for UI tests.
 */
@Composable
private fun LinkButton(label: String, tag: String, onClick: () -> Unit) {
    // Padding sits inside the clickable, so the whole padded width reacts to taps, and heightIn
    // keeps the target at least 40dp tall even for a short label.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = WaTokens.Space.s6)
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        NText(label, size = 13, color = LocalNotesPalette.current.primary, weight = FontWeight.SemiBold)
    }
}

@Composable
private fun MeetingChip(
    icon: String?,
    label: String,
    value: String?,
    tag: String,
    on: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalNotesPalette.current
    // The outer Box keeps the touch target at least 44dp tall while the visible pill inside is
    // only sm plus s2 high; merging descendants makes accessibility services announce icon, label
    // and value as one button.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .height(WaTokens.Height.sm + WaTokens.Space.s2)
                .background(if (on) palette.tint else palette.raised, Radius.lg)
                .border(1.dp, if (on) palette.tint else palette.edge, Radius.lg)
                .padding(horizontal = WaTokens.Space.s8),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null icon or value is left out, so the row may hold only the label.
            if (icon != null) {
                Symbol(icon, size = 16, color = if (on) palette.primary else palette.sec)
            }
            NText(label, size = 12, color = if (on) palette.primary else palette.sec, weight = FontWeight.Medium, lines = 1)
            if (value != null) {
                NText(value, size = 12, color = palette.primary, weight = FontWeight.SemiBold, lines = 1)
            }
        }
    }
}

/*
 * Builds the option chips shown before a meeting starts and the wording for meeting readiness
 * checks. MeetingOptions defines its four chips once as a composable lambda and renders it inside
 * either a scrolling Row or a wrapping FlowRow, both tagged "meeting-options". Three chips pass a
 * fixed key to the caller's action callback, while the summary chip flips state.summary itself.
 * checkTitle and checkShort map every MeetingChecks.Check to a Spanish and English pair passed to
 * et, and the title fills in a minute count taken from the phone figures.
 */
@Composable
private fun MeetingOptions(
    state: CaptureViewState,
    action: (String) -> Unit,
    compact: Boolean,
) {
    // Each chip's click handler is remembered against its key (action, or state for the summary
    // chip), so a recomposition with the same key reuses the same lambda. Only the summary chip
    // changes state directly instead of calling action.
    val content: @Composable () -> Unit = {
        MeetingChip(
            "download",
            et("Guardar en", "Save in"),
            when {
                // Destination is tested before folder, so when both are set the chip shows the
                // this-note text rather than folder.
                state.destination != null -> ct(C.ThisNote)
                state.folder != null -> et("Carpeta", "Folder")
                else -> ct(C.NewNote)
            },
            "meeting-opt-destination",
            onClick = remember(action) { { action("destination") } },
        )
        MeetingChip(
            "language",
            et("Idioma", "Language"),
            state.language?.let { spokenLanguageName(it) } ?: ct(C.Detect),
            "meeting-opt-language",
            onClick = remember(action) { { action("language") } },
        )
        MeetingChip(
            "translate",
            et("Traducir", "Translate"),
            state.target?.let { languageName(it) } ?: ct(C.No),
            "meeting-opt-target",
            onClick = remember(action) { { action("target") } },
        )
        MeetingChip(
            "summarize",
            et("Resumen", "Summary"),
            ct(if (state.summary) C.Yes else C.No),
            "meeting-opt-summary",
            onClick = remember(state) { { state.summary = !state.summary } },
        )
    }
    // Compact layouts keep the chips in one scrolling row; otherwise they wrap.
    if (compact) {
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("meeting-options"),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
            verticalAlignment = Alignment.Top,
        ) { content() }
    } else {
        // Zero vertical spacing keeps wrapped chip lines stacked flush, while the horizontal
        // spacing matches the compact row.
        FlowRow(
            Modifier
                .fillMaxWidth()
                .testTag("meeting-options"),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) { content() }
    }
}

/** Title for a meeting readiness check. */
@Composable
private fun checkTitle(check: MeetingChecks.Check, phone: MeetingChecks.Phone): String =
    when (check) {
        MeetingChecks.Check.SMALL_WINDOW_OFF ->
            et("El recuadro está apagado", "The small window is off")
        MeetingChecks.Check.BATTERY_LIMITED ->
            et("Alrerix tiene ahorro de batería", "Alrerix has battery saving")
        MeetingChecks.Check.NOTIFICATIONS_OFF ->
            et("Las notificaciones están apagadas", "Notifications are off")
        MeetingChecks.Check.POWER_SAVER ->
            et("Tienes el ahorro de energía activado", "Power saving is on")
        // A null creditMinutes is shown as 0, and toInt truncates, so 7.9 minutes reads as about
        // 7.
        MeetingChecks.Check.LOW_CREDITS ->
            et(
                "Créditos para unos {0} minutos",
                "Credits for about {0} minutes",
                (phone.creditMinutes ?: 0.0).toInt(),
            )
        // Unlike creditMinutes, spaceMinutes is read without a null fallback before being
        // converted with toInt.
        MeetingChecks.Check.LOW_SPACE ->
            et(
                "Espacio para unos {0} minutos",
                "Space for about {0} minutes",
                phone.spaceMinutes.toInt(),
            )
    }

/** Short name of a meeting readiness check. */
@Composable
private fun checkShort(check: MeetingChecks.Check): String =
    when (check) {
        // This when, like the one in checkTitle, is an exhaustive expression over the enum. Adding
        // a Check constant therefore stops compilation until both functions get a branch for it.
        MeetingChecks.Check.SMALL_WINDOW_OFF -> et("el recuadro", "the small window")
        MeetingChecks.Check.BATTERY_LIMITED -> et("el ahorro de batería", "battery saving")
        MeetingChecks.Check.NOTIFICATIONS_OFF -> et("las notificaciones", "notifications")
        MeetingChecks.Check.POWER_SAVER -> et("el ahorro de energía", "power saving")
        MeetingChecks.Check.LOW_CREDITS -> et("los créditos", "credits")
        MeetingChecks.Check.LOW_SPACE -> et("el espacio", "storage")
    }

/*
 * Builds the meeting-start card for pending checks. Each check is shortened, the short forms are
 * joined into one capitalised caption, and the whole row acts as a single button that always opens
 * "meeting-review".
 */
// Pending-checks row: summarises the listed checks into one line, picks the
// singular or plural caption, and draws the tappable card.
@Composable
private fun PendingRow(pending: List<MeetingChecks.Check>, onOpen: (String) -> Unit) {
    val p = LocalNotesPalette.current
    // The list must not be empty, because shorts.last() below throws on an empty list.
    val shorts = pending.map { checkShort(it) }
    // Example with shorts a, b, c: dropLast gives "a, b", then the final separator and c are
    // appended, so the English pair yields "a, b and c"; two checks give "a and b".
    val joined = when {
        shorts.size == 1 -> shorts[0]
        else -> {
            val last = et(" y ", " and ")
            shorts.dropLast(1).joinToString(", ") + last + shorts.last()
        }
    }
    // Only an empty joined string skips capitalisation; Locale.ROOT makes the uppercasing
    // independent of the device locale.
    val caption = if (joined.isEmpty()) "" else {
        joined.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
    // mergeDescendants makes the icon and texts one button node for accessibility, and the 48dp
    // minimum height keeps the tap target usable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(Radius.row)
            .border(1.dp, p.edge, Radius.row)
            .clickable { onOpen("meeting-review") }
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(horizontal = WaTokens.Space.s12, vertical = WaTokens.Space.s8)
            .testTag("meeting-pending"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("error", 18, p.warn)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // One check uses the fixed singular phrase; any other count passes pending.size with
            // the {0} template.
            val title =
                if (pending.size == 1) et("1 cosa por revisar", "1 thing to check")
                else et(
                    "{0} cosas por revisar",
                    "{0} things to check",
                    pending.size,
                )
            NText(title, 13, p.text, FontWeight.SemiBold)
            NText(caption, 13, p.ter, lineLimit = 2)
        }
        Symbol("chevron_right", 20, p.ter)
    }
}

/*
 * Shows the pre-meeting review step. It draws a header and a short intro, then either an all-ready
 * message or a bordered list with one row per entry in phone.checks. Each row has an icon, a
 * title, an explanation and, in most cases, a link button. The palette and the Play-edition flag
 * come from composition locals. The only way out is the action callback: the row buttons pass it
 * the check's enum name, and StepHeader also receives it.
 */
@Composable
private fun ReviewStep(
    phone: MeetingStartPhone,
    action: (String) ->
    Unit,
) {
    val p = LocalNotesPalette.current
    // When true, the LOW_CREDITS row gets different wording and no plans button, and
    // PlayPlanWebLine receives true.
    val playPlan = LocalPlayEdition.current
    val checks = phone.checks
    StepHeader(
        et("Por revisar", "To check"),
        action,
    )
    NText(
        text = et(
            "Solo sale lo que aplica a tu teléfono. Puedes entrar igual.",
            "Only what applies to your phone shows. You can join anyway.",
        ),
        size = 13,
        color = p.ter,
    )
    // With no checks, only the ready message is shown. The return skips the list, so no empty
    // bordered box is drawn.
    if (checks.isEmpty()) {
        Say(
            text = et(
                "Todo listo en tu teléfono.",
                "Everything is ready on your phone.",
            ),
            tone = SayTone.Ok,
            tag = "meeting-review-done",
        )
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.row)
            .border(1.dp, p.edge, Radius.row)
            .testTag("meeting-review-list"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A divider is drawn only before rows after the first. Three checks give two dividers, so
        // no line doubles the border at the top or bottom.
        checks.forEachIndexed { i, c ->
            if (i > 0) HorizontalDivider(color = p.edge)
            // Each row is at least 48dp tall even when its texts are short. The icon and the
            // button stay vertically centred against the text column.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(start = Space.s8),
                horizontalArrangement = Arrangement.spacedBy(Space.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol(
                    name = when (c) {
                        MeetingChecks.Check.SMALL_WINDOW_OFF -> "picture_in_picture_alt"
                        MeetingChecks.Check.BATTERY_LIMITED -> "battery_alert"
                        MeetingChecks.Check.NOTIFICATIONS_OFF -> "notifications_off"
                        MeetingChecks.Check.POWER_SAVER -> "battery_saver"
                        MeetingChecks.Check.LOW_CREDITS -> "toll"
                        MeetingChecks.Check.LOW_SPACE -> "sd_card_alert"
                    },
                    size = 18,
                    color = p.warn,
                )
                // The column takes weight 1f, so it fills whatever width the icon and button
                // leave. It also takes the full remaining width when the button is skipped.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = Space.s8),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title also gets phone.phone, so its wording can depend on the device and
                    // not only on the check.
                    NText(
                        text = checkTitle(c, phone.phone),
                        size = 13,
                        color = p.text,
                        weight = FontWeight.SemiBold,
                    )
                    NText(
                        text = when (c) {
                            MeetingChecks.Check.SMALL_WINDOW_OFF -> et(
                                "Sin él, la reunión queda muda si sales de aquí.",
                                "Without it, the meeting goes silent if you leave here.",
                            )
                            MeetingChecks.Check.BATTERY_LIMITED -> et(
                                "Android puede cerrar la reunión a la mitad.",
                                "Android may close the meeting halfway.",
                            )
                            MeetingChecks.Check.NOTIFICATIONS_OFF -> et(
                                "Sin ellas no podremos avisarte si algo falla.",
                                "Without them we cannot tell you if something fails.",
                            )
                            MeetingChecks.Check.POWER_SAVER -> et(
                                "Si es importante, desactívalo.",
                                "If it matters, turn it off.",
                            )
                            // Both wordings say recording continues. Only the Play edition avoids
                            // telling the user to top up, matching the missing plans button below.
                            MeetingChecks.Check.LOW_CREDITS -> if (playPlan) et(
                                "Se graba todo. Lo demás se transcribe cuando tengas créditos.",
                                "Everything is recorded. The rest is transcribed when you have credits.",
                            ) else
                                et(
                                    "Se graba todo. Lo demás se transcribe al recargar.",
                                    "Everything is recorded. The rest is transcribed when you top up.",
                                )
                            MeetingChecks.Check.LOW_SPACE -> et(
                                "Libera espacio o entra de todos modos.",
                                "Free up space or join anyway.",
                            )
                        },
                        size = 12,
                        color = p.ter,
                    )
                    // PlayPlanWebLine is added only under the credits explanation, and it receives
                    // the same edition flag.
                    if (c == MeetingChecks.Check.LOW_CREDITS) {
                        PlayPlanWebLine(play = playPlan)
                    }
                }
                // On the Play edition the credits row has no plans button.
                if (playPlan && c == MeetingChecks.Check.LOW_CREDITS) return@Row
                // The test tag is built from the lowercased enum name, so LOW_SPACE gives
                // "meeting-check-low_space". The click lambda is remembered with action and c as
                // keys, so the same instance is kept across recompositions until either changes. A
                // click sends c.name, for example "BATTERY_LIMITED", to action.
                LinkButton(
                    label = when (c) {
                        MeetingChecks.Check.SMALL_WINDOW_OFF -> et("Encender", "Turn on")
                        MeetingChecks.Check.BATTERY_LIMITED -> et("Quitar", "Remove")
                        MeetingChecks.Check.NOTIFICATIONS_OFF -> et("Activar", "Turn on")
                        MeetingChecks.Check.POWER_SAVER -> et("Abrir", "Open")
                        MeetingChecks.Check.LOW_CREDITS -> et("Ver planes", "See plans")
                        MeetingChecks.Check.LOW_SPACE -> et("Liberar", "Free up")
                    },
                    tag = "meeting-check-${c.name.lowercase()}",
                    onClick = remember(action, c) { { action(c.name) } },
                )
            }
        }
    }
}

/*
 * Supplies the wording for two meeting messages, a recording notice and a request for the meeting
 * link, and draws the consent row that reminds the user to announce the recording. The row reads
 * from CaptureViewState whether the notice was copied. It reports a tap only as a string command
 * through the action callback and never touches the clipboard itself.
 */
// This file holds part of the MeetingStart top-level declarations. It covers the
// meeting notice and link texts, and the consent box that lets the user copy the
// recording notice, with its clickable link.

private fun reviewStepLambda(
    function: (String) -> Unit,
    check: MeetingChecks.Check,
) {
    val it = check
    // Builds the command from the "meeting-fix:" prefix and the check's name, so a check named A
    // is passed to the callback as "meeting-fix:A".
    function("meeting-fix:" + it.name)
}

@Composable
fun meetingNoticeText(): String = et(
    es = "Voy a grabar esta reunión con Alrerix para tener mis notas. Si alguien no está de acuerdo, avísenme.",
    en = "I am going to record this meeting with Alrerix to keep my notes. If anyone disagrees, let me know.",
)

@Composable
fun meetingAskLinkText(): String = et(
    es = "Hola, ¿me pasas el enlace de la reunión de hoy? Lo necesito para entrar desde el teléfono.",
    en = "Hi, could you send me the link to today's meeting? I need it to join from my phone.",
)

@Composable
private fun ConsentBox(state: CaptureViewState, action: (String) -> Unit, compact: Boolean) {
    val palette = LocalNotesPalette.current
    val rows = Modifier.fillMaxWidth().background(palette.surface, Radius.row)
        .padding(horizontal = WaTokens.Space.s12, vertical = WaTokens.Space.s8).testTag(tag = "meeting-consent")
    Row(modifier = rows, horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8), verticalAlignment = Alignment.Top) {
        Symbol(name = "record_voice_over", size = 17, tint = palette.primary)
        // The link label switches to the copied wording only while meetingCopied equals exactly
        // "notice". Any other value, including null, shows the copy prompt.
        val copied = state.meetingCopied == "notice"
        val copy = if (copied) { et("Copiado", "Copied") } else { et("Copiar aviso", "Copy notice") }
        // In compact mode only the first sentence is kept. Otherwise a space and the sentence
        // about asking the organizer are appended.
        val rule = et("Avisa a los demás que vas a grabar.", "Tell the others you will record.") +
            if (compact) { "" } else { " " + et(
                        "Si no es tu reunión, pide permiso a quien la organiza.",
                        "If it is not your meeting, ask the organizer for permission.",
                    ) }
        val line = buildAnnotatedString {
            // The trailing space keeps the rule from running into the link label.
            append("$rule ")
            // Keying remember on action keeps one listener across recompositions and rebuilds it
            // only when a different callback arrives.
            withLink(
                LinkAnnotation.Clickable(
                    tag = "copy-notice",
                    styles = TextLinkStyles(
                        style = SpanStyle(color = palette.primary, fontWeight = FontWeight.SemiBold),
                    ),
                    linkInteractionListener = remember(action) {
                        LinkInteractionListener {
                            // A tap always sends this fixed command, whatever the label shows, so
                            // tapping after copying sends it again.
                            action("meeting-copy:notice")
                        }
                    },
                ),
            ) { append(copy) }
        }
        // weight(1f) gives the text whatever row width the icon leaves, so long rules wrap inside
        // it.
        Text(text = line, fontFamily = skinSans, fontSize = 12.sp, color = palette.sec, lineHeight = 17.sp,
            modifier = Modifier.weight(1f).testTag(tag = "meeting-copy-notice"))
    }
}

/*
 * Builds two parts of the meeting-capture screen in Compose: a tappable link row, and the step
 * shown when the user has no meeting link. Neither keeps state of its own. Every tap becomes a
 * string action passed to the caller's onAction or onClick, so the caller decides what happens
 * next. The compact flag runs through both and trims spacing and secondary text for short screens.
 * The no-link step reads only meetingCopied from the capture state, to confirm a copy.
 */
/**
 * Each row draws its own divider above itself, so stacking rows gives a separated list without the
 * caller adding dividers.
 */
@Composable
private fun LinkRow(
    icon: String,
    title: String,
    detail: String,
    tag: String,
    compact: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    HorizontalDivider(color = palette.edge)
    // mergeDescendants with the Button role makes accessibility services announce the icons and
    // texts as one button, not separate items. The 52 dp minimum height holds even when compact
    // mode drops the vertical padding from s8 to s6.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(
                horizontal = WaTokens.Space.s2,
                vertical = if (compact) WaTokens.Space.s6 else WaTokens.Space.s8,
            )
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 22, palette.ter)
        // Weight 1 gives the text column all the width left after the two fixed icons, which
        // pushes the chevron to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            NText(title, 14, palette.text, FontWeight.Medium)
            // The detail line is hidden in compact layouts.
            if (!compact) NText(detail, 12, palette.ter)
        }
        Symbol("chevron_right", 20, palette.ter)
    }
}

/**
 * Each option reports a fixed action string. The caller must handle "meeting-copy:ask",
 * "meeting-organize", "meeting-other" and, from the expanded guide, "meeting-open-external".
 */
@Composable
private fun NoLinkStep(
    state: CaptureViewState,
    onAction: (String) -> Unit,
    compact: Boolean,
) {
    // The header gets the same onAction, so its controls report through the same channel as the
    // options below.
    StepHeader(et("¿No tienes el enlace?", "No link?"), onAction)
    // The title switches to the copied confirmation only while state.meetingCopied equals "ask",
    // the same suffix this row sends in "meeting-copy:ask". Any other value, including null, shows
    // the request text.
    CaptureChoiceRow(
        icon = "forward_to_inbox",
        label = if (state.meetingCopied == "ask") et("Copiado", "Copied") else et("Pídelo a quien organiza", "Ask the organizer"),
        detail = et("Copia el mensaje y mándalo. Con el enlace se graba a todos.", "Copy the message and send it. With the link everyone is recorded."),
        tag = "meeting-ask-link",
        tile = ChoiceTile.Accent,
        compact = compact,
        onClick = { onAction("meeting-copy:ask") },
    )
    // Tapping the row sends "meeting-organize". The expanded guide has its own tappable row that
    // sends "meeting-open-external" instead, so the two taps stay distinct.
    CaptureChoiceRow(
        icon = "shield_person",
        label = et("Yo organizo la reunión", "I organize the meeting"),
        detail = et("Créala en Zoom o Meet, copia la invitación y pégala aquí. Luego sal de su app.", "Create it in Zoom or Meet, copy the invitation and paste it here. Then leave its app."),
        tag = "meeting-organize",
        tile = ChoiceTile.Accent,
        compact = compact,
        expandedAction = {
            GuideLead(
                et("Quien organiza programa el enlace. Así lo tienes en una o dos frases:", "Whoever organizes sets up the link. That's all it takes to get one:"),
                warm = true,
            )
            GuideItem(et("1. Pon en marcha la sala en Zoom o Meet.", "1. Start the room in Zoom or Meet."))
            GuideItem(et("2. Copia su invitación completa.", "2. Copy its full invitation."))
            GuideItem(et("3. Aquí arriba, «Pega el enlace que te mandaron».", "3. Up top here, «Paste the link they sent you»."))
            GuideMute(et(
                "Zoom se graba solo con estar dentro. Meet pide permiso la primera vez.",
                "Zoom records on its own once you're in it. Meet asks for permission the first time.",
            ))
            GuideMute(et(
                "Luego sal de Zoom o Meet — si no, la nota se queda grabando la sala vacía.",
                "Then leave Zoom or Meet — otherwise your note keeps recording the empty room.",
            ))
            val palette = LocalNotesPalette.current
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = WaTokens.Size.controlS)
                    .clickable { onAction("meeting-open-external") }
                    .padding(vertical = WaTokens.Space.s8)
                    .testTag("meeting-open-external"),
                horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and label use the warm palette colour, matching the warm GuideLead
                // above them.
                Symbol("open_in_new", 16, palette.warn)
                NText(
                    et("Abrir Zoom", "Open Zoom"),
                    13,
                    palette.warn,
                    FontWeight.Medium,
                )
            }
        },
        onClick = { onAction("meeting-organize") },
    )
    // This option's action, "meeting-other", differs from its tag, "meeting-voice-only". Handlers
    // must match the action string, while tests find the row by the tag.
    CaptureChoiceRow(
        icon = "mic",
        label = et("Grabar mi voz", "Record my voice"),
        detail = et(
            "Sin el enlace solo se puede grabar tu voz.",
            "Without the link only your voice can be recorded.",
        ),
        tag = "meeting-voice-only",
        tile = ChoiceTile.Warm,
        compact = compact,
        onClick = { onAction("meeting-other") },
    )
}

/*
 * Private composables for a meeting-start screen. One offers two create-meeting chips, one shows a
 * symbol with a heading and body, and one pairs a primary action with a tappable secondary line.
 * Every tap reports only a string key to a caller callback. Spacing comes from WaTokens and
 * colours from LocalNotesPalette.current.
 */
/**
 * A FlowRow wraps the two chips onto a new line when the width is too narrow for both. Each tap
 * sends a fixed "meeting-create:<provider>" key to onCreate.
 */
@Composable
private fun NoLinkStep(onCreate: (String) -> Unit) {
    FlowRow(
        modifier = Modifier.padding(top = WaTokens.Space.s6),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
    ) {
        MeetingChip("videocam", et("Crear en Zoom", "Create in Zoom"), null, "meeting-create-zoom") {
            // The caller receives nothing but this string, so it must match the key the caller
            // checks for.
            onCreate("meeting-create:zoom")
        }
        MeetingChip("videocam", et("Crear en Meet", "Create in Meet"), null, "meeting-create-meet") {
            onCreate("meeting-create:meet")
        }
    }
}

@Composable
private fun Situation(icon: String, title: String, body: String) {
    val palette = LocalNotesPalette.current
    // The column is aligned to the start and spaced at s8. The headline carries heading semantics
    // so screen readers can navigate to it.
    Column(
        modifier = Modifier.padding(top = WaTokens.Space.s8).testTag("meeting-situation"),
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
        horizontalAlignment = Alignment.Start,
    ) {
        Symbol(icon, 24, palette.primary)
        NText(title, 20, weight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() })
        NText(body, 14, palette.sec, lineHeight = 20f)
    }
}

@Composable
private fun SituationCta(
    primary: String,
    primaryAction: String,
    second: String,
    secondAction: String,
    onAction: (String) -> Unit,
) {
    // Both the primary and the secondary action go through the same onAction and differ only by
    // their key string.
    CaptureCta(primary, primaryAction, onAction) {
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable { onAction(secondAction) }
                .semantics { role = Role.Button }
                .testTag("meeting-situation-second"),
            contentAlignment = Alignment.CenterStart,
        ) {
            NText(second, 14, LocalNotesPalette.current.sec)
        }
    }
}

/*
 * Shows a card telling the user that only their voice is recorded, and converts meeting capture
 * choices on CaptureViewState to and from a keyed form. meetingChoiceValues writes the keys
 * "note", "folder", "target", "summary", "language", "diarization" and "expectedSpeakers", which
 * loadMeetingChoices reads back from a JSONObject, so both must change together.
 */
/** Tarjeta de "solo se graba tu voz": un icono info, un título y una explicación
 *  de que los demás no quedan en la nota. */
@Composable
fun MeetingVoiceOnlyCard() {
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.raised, Radius.row)
            .border(1.dp, palette.edge, Radius.row)
            .padding(WaTokens.Space.s12)
            .testTag("meeting-voice-only-card"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
        verticalAlignment = Alignment.Top
    ) {
        Symbol("info", 20, palette.primary, true)
        // Weight 1f lets the text column take the width left after the icon, so long text wraps
        // instead of pushing past the card.
        Column(modifier = Modifier.weight(1f)) {
            NText(
                et("Solo se graba tu voz", "Only your voice is recorded"),
                14,
                palette.text,
                FontWeight.SemiBold
            )
            NText(
                et(
                    "Los demás no quedan en la nota. Si la llamada está en este teléfono, revisa que te sigan oyendo.",
                    "The others are not in the note. If the call is on this phone, check that they can still hear you."
                ),
                13,
                palette.sec
            )
        }
    }
}

/**
 * A non-null speakersPick takes precedence over diarization for the "diarization" entry.
 */
fun CaptureViewState.meetingChoiceValues(): Map<String, Any?> = mapOf(
    "note" to destination,
    "folder" to folder,
    "target" to target,
    "summary" to summary,
    "language" to language,
    "diarization" to (speakersPick ?: diarization),
    "expectedSpeakers" to speakers
)

/**
 * Gives null when the key is absent, holds JSON null, or is blank, so a value like " " loads as
 * null.
 */
private fun JSONObject.optionalText(key: String): String? =
    optString(key).takeIf { has(key) && !isNull(key) && it.isNotBlank() }

/** Carga las elecciones guardadas. Los textos ausentes o vacíos quedan en null;
 *  summary y diarization conservan el valor actual si faltan. */
fun CaptureViewState.loadMeetingChoices(c: JSONObject) {
    destination = c.optionalText("note")
    folder = c.optionalText("folder")
    target = c.optionalText("target")
    language = c.optionalText("language")
    // When the key is missing, the current value is passed back as the fallback and stays
    // unchanged.
    summary = c.optBoolean("summary", summary)
    diarization = c.optBoolean("diarization", diarization)
    // Clearing the pick here keeps an earlier pick from overriding the loaded diarization in
    // meetingChoiceValues.
    speakersPick = null
    speakersPickFor = null
    // speakers is replaced only when the migrated object has "expectedSpeakers"; otherwise the
    // current count stays.
    if (SpeakerCount.migrate(c).has("expectedSpeakers")) {
        speakers = SpeakerCount.read(c)
    }
}

/** The opening line of a guide inside a meeting-start row; [warm] sets it in the warn tone. */
@Composable
private fun GuideLead(text: String, warm: Boolean = false) {
    val palette = LocalNotesPalette.current
    NText(text, 13, if (warm) palette.warn else palette.text, FontWeight.Medium, lineHeight = 18f)
}

/** One step of a guide inside a meeting-start row. */
@Composable
private fun GuideItem(text: String) {
    NText(text, 13, LocalNotesPalette.current.sec, lineHeight = 18f)
}

/** A quieter remark under a guide's steps. */
@Composable
private fun GuideMute(text: String) {
    NText(text, 12, LocalNotesPalette.current.ter, lineHeight = 16f)
}
