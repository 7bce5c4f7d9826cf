/*
 * Drives the welcome guide from live app state and saves each change to its progress. It reads
 * permission, bubble and consent status again on every resume, and finds the newest capture
 * sessions made since each scene started. Effects keyed on values derived from these complete,
 * resume or annotate scenes. While a scene is waiting, only the coach is drawn; otherwise a
 * GuideView and a positional GuideActions set of callbacks go to WelcomeGuideSurface. Every
 * progress write goes through save, which compares against the previous Access.guide to report
 * scenes newly done or skipped. Effects read Access.guide when they run rather than the composed
 * snapshot, so they act on the latest saved state.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.net.UsageCounts
import com.alrerix.android.overlay.CompanionRuntime
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.permissions.BubbleSetup
import com.alrerix.android.permissions.BubbleSetupActivity
import com.alrerix.android.permissions.GuidedPermission
import com.alrerix.android.permissions.GuidedPermissions

/**
 * Once Dictate is in done, the result is Done whatever the session says, so a later failed take
 * cannot turn a finished scene back to Failed; a null take or any non-ERROR state gives Idle.
 */
fun guideTake(progress: GuideProgress, take: CaptureSession?): GuideTake = when {
    GuideScene.Dictate in progress.done -> GuideTake.Done
    take?.state == CaptureState.ERROR -> GuideTake.Failed
    else -> GuideTake.Idle
}

@Composable
fun WelcomeGuideHost(
    vm: AppViewModel,
    shell: GuideShell,
) {
    val context = LocalContext.current

    // The capture button pulses while the guide waits for the capture menu and the menu is closed.
    LaunchedEffect(Access.welcome && Access.guide.waiting == GuideScene.Capture, shell.menuOpen) {
        if (Access.welcome && Access.guide.waiting == GuideScene.Capture && !shell.menuOpen) {
            CapturePulse.start()
        } else {
            CapturePulse.stop()
        }
    }

    // The pulse effect sits above this return, so when the welcome closes its key turns false and
    // it runs once more to stop the pulse.
    if (!Access.welcome) return

    // A snapshot for this composition, used for keys and rendering; effects and callbacks reread
    // Access.guide when they run.
    val progress = Access.guide

    // Bumped on every resume so the permission and setup reads below are taken again after
    // returning from another screen.
    var resumes by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is removed on dispose or when the lifecycle owner changes, so no observer
    // outlives this composable.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumes++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keying on resumes computes these once per resume rather than on every recomposition, so a
    // permission granted in system settings shows up on return.
    val micReady = remember(resumes) { GuidedPermissions(context).granted(GuidedPermission.MICROPHONE) }
    val bubbleOn = remember(resumes) { BubbleSetup.active(context) }
    val consent = remember(resumes) { OverlayPrefs.hasConsent(context) }
    val overlayReady = remember(resumes) { GuidedPermissions(context).granted(GuidedPermission.OVERLAY) }

    // Note ids that existed when a transcription was started; a new transcription note is one outside this set.
    var transcriptionBaseline by remember { mutableStateOf(emptySet<String>()) }

    // This stays null until a start time has been recorded for Transcribe, so files or links sent
    // before the scene do not count.
    val transcribeSession = latest(progress, vm, GuideScene.Transcribe, CaptureKind.FILE, CaptureKind.LINK)
    // Order matters: a done scene beats any session state, COMPLETED gives Done, PENDING_UPLOAD or
    // TRANSCRIBING give Working, and any other state gives Idle.
    val transcribeTake = when {
        GuideScene.Transcribe in progress.done -> GuideTranscript.Done
        transcribeSession == null -> GuideTranscript.Idle
        transcribeSession.state == CaptureState.COMPLETED -> GuideTranscript.Done
        transcribeSession.state == CaptureState.ERROR -> GuideTranscript.Failed
        transcribeSession.state == CaptureState.PENDING_UPLOAD ||
            transcribeSession.state == CaptureState.TRANSCRIBING -> GuideTranscript.Working
        else -> GuideTranscript.Idle
    }

    // The capture's own note when it names one, otherwise the first new transcription note.
    val noteToOpen = { session: CaptureSession? ->
        session?.destination?.noteId
            ?: vm.notes.firstOrNull { candidate ->
                candidate.source == "transcription" &&
                    candidate.id !in transcriptionBaseline
            }?.id
    }

    // The notes count is a key because the transcription note can appear after the session
    // completes; the effect runs again as the list grows and stores only the first id found while
    // transcript is still null.
    LaunchedEffect(transcribeTake, vm.notes.size) {
        if (transcribeTake == GuideTranscript.Done && Access.guide.transcript == null) {
            val noteId = noteToOpen(transcribeSession)
            if (noteId != null) {
                save(
                    context,
                    Access.guide.copy(transcript = noteId),
                )
            }
        }
    }

    // Any result other than Idle ends the wait so the guide surface replaces the coach, and Done
    // also completes the scene with the note to open, guarded so it saves once.
    LaunchedEffect(transcribeTake) {
        if (transcribeTake != GuideTranscript.Idle && Access.guide.waiting == GuideScene.Transcribe) {
            save(context, Access.guide.resume())
        }
        if (transcribeTake == GuideTranscript.Done &&
            GuideScene.Transcribe !in Access.guide.done
        ) {
            save(
                context,
                Access.guide.complete(GuideScene.Transcribe, noteToOpen(transcribeSession), false),
            )
        }
    }

    val dictateSession = latest(progress, vm, GuideScene.Dictate, CaptureKind.DICTATION)
    val dictateReady = dictateSession?.takeIf { item -> item.state == CaptureState.COMPLETED }
    val dictateSessionId = dictateReady?.id
    // Keyed on the completed session's id, so each completed dictation is recorded once and its
    // note id is stored through dictated.
    LaunchedEffect(dictateSessionId) {
        if (dictateReady != null && GuideScene.Dictate !in Access.guide.done) {
            save(context, Access.guide.dictated(dictateReady.destination.noteId))
        }
    }

    val dictateTake = guideTake(progress, dictateSession)
    // A failed dictation ends the wait so the guide can show the failure instead of the coach.
    LaunchedEffect(dictateTake) {
        if (dictateTake == GuideTake.Failed && Access.guide.waiting == GuideScene.Dictate) {
            save(context, Access.guide.resume())
        }
    }

    // Opens the dictated note once the dictation is done, unless it is already open.
    val dictatedId = progress.dictation
    // The openNoteId check stops the same note from being opened again each time a key changes.
    LaunchedEffect(dictateTake, dictatedId, progress.scene) {
        if (dictateTake == GuideTake.Done &&
            progress.scene == GuideScene.Dictate &&
            dictatedId != null &&
            vm.openNoteId != dictatedId
        ) {
            shell.openNote(dictatedId)
        }
    }

    // This is null unless the editor currently holds the dictated note with its body loaded.
    val liveBody = dictatedId?.let { noteId ->
        vm.editorNote
            ?.takeIf { note -> note.id == noteId && note.bodyAvailable }
            ?.content
            ?.let { body -> readableText(body) }
    }

    // Only read when the bubble is active and practiced; it is taken again on resume or when
    // bubbleOn changes.
    val companionResult = remember(resumes, bubbleOn) {
        if (bubbleOn && OverlayPrefs.practiced(context)) {
            CompanionRuntime.get(context).lastDictation()?.result
        } else {
            null
        }
    }

    // After a return from settings, the resume bump flips micReady and this completes Mic while
    // that scene is shown.
    LaunchedEffect(micReady, progress.scene) {
        if (micReady && progress.scene == GuideScene.Mic) {
            save(context, Access.guide.complete(GuideScene.Mic, advance = false))
        }
    }

    // Bubble also completes when the tour is already finished, so turning the bubble on afterwards
    // still marks it; the done check avoids repeated saves.
    LaunchedEffect(bubbleOn, progress.scene) {
        if (bubbleOn &&
            (progress.scene == GuideScene.Bubble || progress.finished) &&
            GuideScene.Bubble !in progress.done
        ) {
            save(context, Access.guide.complete(GuideScene.Bubble, advance = false))
        }
    }

    // Capture counts as done once the menu has been opened and closed again.
    var menuSeen by rememberSaveable { mutableStateOf(false) }
    // Opening the menu sets menuSeen; a later close with menuSeen set completes Capture. Resetting
    // the flag first means a second close does not save again.
    LaunchedEffect(shell.menuOpen, progress.waiting) {
        if (progress.waiting != GuideScene.Capture) return@LaunchedEffect
        if (shell.menuOpen) {
            menuSeen = true
        } else if (menuSeen) {
            menuSeen = false
            save(context, Access.guide.complete(GuideScene.Capture))
        }
    }

    val waiting = progress.waiting
    // With capture open, only the Dictate coach is drawn, pushed down 56dp; other waiting scenes
    // draw nothing until capture closes.
    if (waiting != null) {
        if (!shell.captureOpen) {
            GuideCoach(waiting, { save(context, Access.guide.resume()) })
        } else if (waiting == GuideScene.Dictate) {
            GuideCoach(
                waiting,
                { save(context, Access.guide.resume()) },
                Modifier.padding(top = 56.dp),
            )
        }
        return
    }
    // A capture opened from outside the guide (a shortcut on a first start) is not drawn over.
    if (shell.captureOpen) return

    // guide_skipped_transcribe is logged only when leaving from Transcribe with nothing started;
    // tour_left is logged only when the tour is unfinished.
    val exit = {
        if (Access.guide.scene == GuideScene.Transcribe && transcribeTake == GuideTranscript.Idle) {
            UsageCounts.step(context, "guide_skipped_transcribe")
        }
        if (!Access.guide.finished) UsageCounts.step(context, "tour_left")
        Access.closeWelcome(context)
    }
    val waitFor = { needed: GuideScene ->
        save(context, Access.guide.wait(needed, System.currentTimeMillis()))
    }

    val dictateTitle = dictatedId?.let { noteId ->
        vm.noteById(noteId)?.title
    }
    // True only when the session exists and has at least one chunk.
    val localReady = dictateSession?.chunks?.isNotEmpty() == true

    val view = GuideView(
        progress,
        transcribeTake,
        micReady,
        bubbleOn,
        consent,
        overlayReady,
        dictateTake,
        liveBody,
        dictateTitle,
        companionResult,
        localReady,
    )

    // GuideActions takes these lambdas by position, so their order must match its parameters.
    WelcomeGuideSurface(
        view,
        GuideActions(
            { save(context, Access.guide.choose(it)) },
            {
                val current = Access.guide
                // The first advance from Welcome logs the chosen intent and guide_started before
                // completing Welcome; every later advance just moves to the next scene.
                if (current.scene == GuideScene.Welcome && GuideScene.Welcome !in current.done) {
                    current.intent?.let { intent -> UsageCounts.step(context, "intent_${intent.id}") }
                    UsageCounts.step(context, "guide_started")
                    save(context, current.complete(GuideScene.Welcome))
                } else {
                    save(context, current.next())
                }
            },
            {
                save(context, Access.guide.back())
            },
            exit,
            {
                val current = Access.guide.scene
                if (current != null) save(context, Access.guide.skip(current))
            },
            {
                // Note ids are taken before the capture starts so noteToOpen can tell which
                // transcription note is new.
                transcriptionBaseline = vm.notes.map { it.id }.toSet()
                waitFor(GuideScene.Transcribe)
                shell.capture(L.FilePhoto)
            },
            {
                transcriptionBaseline = vm.notes.map { it.id }.toSet()
                waitFor(GuideScene.Transcribe)
                shell.capture(L.TranscribeLink)
            },
            {
                // Unlike the file and link actions, this waits without passing a time and records
                // no note baseline.
                save(context, Access.guide.wait(GuideScene.Transcribe))
                shell.recordings()
            },
            { noteId ->
                Access.closeWelcome(context)
                // An id passed by the surface wins; otherwise the transcription's own or first new
                // note is used.
                (noteId ?: noteToOpen(transcribeSession))?.let { shell.openNote(it) }
            },
            {
                // Skipping the microphone also skips Dictate, which needs it.
                save(context, Access.guide.skip(GuideScene.Mic, GuideScene.Dictate))
            },
            {
                waitFor(GuideScene.Dictate)
                shell.capture(L.Dictate)
            },
            { BubbleSetupActivity.open(context) },
            {
                // The flag is cleared so a menu opened before the wait cannot complete Capture.
                menuSeen = false
                waitFor(GuideScene.Capture)
            },
            {
                menuSeen = false
                waitFor(GuideScene.Capture)
                shell.openMenu()
            },
            { Access.closeWelcome(context) },
            { scene ->
                if (scene !in Access.guide.done) {
                    save(
                        context,
                        Access.guide.complete(scene, advance = false),
                    )
                }
            },
        ),
    )
}

// Stores the new progress and reports every scene that became done or skipped.
private fun save(context: Context, progress: GuideProgress) {
    // Read before saving so the set differences below hold only this call's changes, e.g. done
    // going from {Welcome} to {Welcome, Mic} logs only Mic's done step.
    val before = Access.guide
    Access.saveGuide(context, progress)
    for (scene in progress.done - before.done) {
        UsageCounts.step(context, "tour_${scene.id}_done")
        // A Transcribe completion counts as guide completion only for intents that transcribe, and
        // Dictate only for the rest, including a null intent.
        if (scene == GuideScene.Transcribe && progress.intent?.transcribes == true) {
            UsageCounts.step(context, "guide_completed_transcribe")
        }
        if (scene == GuideScene.Dictate && progress.intent?.transcribes != true) {
            UsageCounts.step(context, "guide_completed_dictate")
        }
    }
    for (scene in progress.skipped - before.skipped) {
        UsageCounts.step(context, "tour_${scene.id}_skipped")
        if (scene == GuideScene.Transcribe) {
            UsageCounts.step(context, "guide_skipped_transcribe")
        }
    }
    // Logged only on the transition to finished, not on later saves of a finished tour.
    if (progress.finished && !before.finished) {
        UsageCounts.step(context, "tour_completed")
    }
}

// Newest capture of the given kinds made since the scene was started, or null if the scene never started.
private fun latest(
    progress: GuideProgress,
    vm: AppViewModel,
    scene: GuideScene,
    vararg kinds: CaptureKind,
): CaptureSession? {
    // A start time of zero or less counts as never started; the >= comparison includes a capture
    // made in the same millisecond.
    val since = progress.startedAt(scene).takeIf { it > 0L } ?: return null
    return vm.captures
        .map { it.session }
        .filter { it.kind in kinds && it.createdAt >= since }
        .maxByOrNull { it.createdAt }
}
