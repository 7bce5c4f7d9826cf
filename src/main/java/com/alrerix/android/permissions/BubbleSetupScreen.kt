/*
 * The bubble setup guide that BubbleSetupActivity hosts: the bubble consent, then the steps
 * BubbleSetup works out from a fresh snapshot (microphone with notifications, overlay,
 * accessibility, practice), each re-read on every revision of the permission guide state. The
 * accessibility step first shows AccessDisclosure. The practice step gives a real text field the
 * bubble can dictate into, marks practice active while it is shown (setPracticing) and stores the
 * practiced flag once PracticeProgress says so. BubblePreview draws the bubble figure for guides.
 */
package com.alrerix.android.permissions

import android.content.Context
import android.widget.EditText
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.R
import com.alrerix.android.overlay.BubbleFigure
import com.alrerix.android.overlay.BubbleHost
import com.alrerix.android.overlay.BubblePractice
import com.alrerix.android.overlay.BubbleSide
import com.alrerix.android.overlay.CompanionRuntime
import com.alrerix.android.overlay.CompanionTool
import com.alrerix.android.overlay.FigureState
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.TextAction

/** Marks bubble practice on or off; the bubble may show over the app only while it is on. */
fun setPracticing(context: Context, practicing: Boolean) {
    BubblePractice.active = practicing
    BubbleHost.refresh(context)
}

/** The guided setup of the bubble; [onFinished] closes it. */
@Composable
fun BubbleSetupScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalNotesPalette.current
    val requests = rememberPermissionGuide()
    val opener = rememberPermissionOpener(requests)
    // Settings pages bring the guide back once their grant is noticed.
    val open: (GuidedPermission) -> Unit = { permission ->
        if (permission == GuidedPermission.OVERLAY || permission == GuidedPermission.ACCESSIBILITY) SetupReturn.awaiting(context, permission)
        if (permission == GuidedPermission.OVERLAY) SetupReturn.watchOverlay(context)
        opener(permission)
    }
    val snapshot = remember(requests.revision) { BubbleSetup.read(context, requests.permissions) }
    val steps = BubbleSetup.steps(snapshot)
    val current = BubbleSetup.current(snapshot)
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.canvas)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("bubble-setup"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextAction(onFinished, Modifier.heightIn(min = 48.dp)) {
            NText(stringResource(R.string.permission_back), 14, palette.primary)
        }
        NText(stringResource(R.string.guide_bubble_title), 30, weight = FontWeight.SemiBold)
        if (!snapshot.consent) {
            NText(
                stringResource(
                    if (snapshot.autoWrite) R.string.companion_disclosure_bubble else R.string.companion_disclosure_paste,
                ),
                15,
                palette.sec,
            )
            PrimaryButton(stringResource(R.string.companion_accept), Modifier.fillMaxWidth()) {
                try {
                    OverlayPrefs.consent(context, true)
                } catch (e: Exception) {
                    CompanionRuntime.get(context).notice(R.string.companion_error, e)
                }
                requests.refresh()
            }
            return@Column
        }
        NText(
            stringResource(R.string.bubble_setup_progress, BubbleSetup.progress(snapshot).toString(), "/", steps.size.toString()),
            14,
            palette.sec,
        )
        requests.error?.let { NText(stringResource(it), 14, palette.err) }
        steps.forEach { step ->
            val done = BubbleSetup.done(step, snapshot)
            NText(
                (if (done) "✓ " else if (step == current) "› " else "  ") + stringResource(stepTitle(step)),
                16,
                if (step == current) palette.text else palette.sec,
                weight = if (step == current) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
        when (current) {
            null -> {
                NText(
                    stringResource(if (snapshot.autoWrite) R.string.guide_bubble_done else R.string.guide_bubble_done_paste),
                    15,
                    palette.sec,
                )
                PrimaryButton(stringResource(R.string.permission_done), Modifier.fillMaxWidth(), onClick = onFinished)
            }
            SetupStep.ACCESSIBILITY -> if (!snapshot.accessConsent && !snapshot.accessDeclined) {
                AccessDisclosure(
                    onAccept = {
                        OverlayPrefs.accessConsent(context, true)
                        requests.refresh()
                        BubbleSetup.permission(SetupStep.ACCESSIBILITY, snapshot)?.let(open)
                    },
                    onDecline = {
                        OverlayPrefs.accessConsent(context, false)
                        requests.refresh()
                    },
                )
            } else {
                StepAction(BubbleSetup.permission(current, snapshot), open)
            }
            SetupStep.PRACTICE -> Practice {
                OverlayPrefs.setPracticed(context)
                requests.refresh()
            }
            SetupStep.MICROPHONE -> {
                val permission = BubbleSetup.permission(current, snapshot)
                StepAction(permission, open)
                if (permission == GuidedPermission.NOTIFICATIONS) {
                    TextAction({
                        OverlayPrefs.skipNotifications(context)
                        requests.refresh()
                    }, Modifier.heightIn(min = 48.dp)) {
                        NText(stringResource(R.string.guide_bubble_later), 14, palette.primary)
                    }
                }
            }
            SetupStep.OVERLAY -> StepAction(BubbleSetup.permission(current, snapshot), open)
        }
    }
}

private fun stepTitle(step: SetupStep): Int = when (step) {
    SetupStep.MICROPHONE -> R.string.permission_mic_title
    SetupStep.OVERLAY -> R.string.guide_bubble_step_overlay
    SetupStep.ACCESSIBILITY -> R.string.guide_bubble_step_access
    SetupStep.PRACTICE -> R.string.guide_bubble_action
}

/** The reason for a step's permission and the button that asks for it. */
@Composable
private fun StepAction(permission: GuidedPermission?, open: (GuidedPermission) -> Unit) {
    permission ?: return
    val palette = LocalNotesPalette.current
    NText(stringResource(reason(permission)), 15, palette.sec)
    PrimaryButton(stringResource(R.string.permission_allow), Modifier.fillMaxWidth()) { open(permission) }
}

/**
 * A field to dictate into with the bubble. Practice is on while it shows; [onDone] runs once the
 * dictation landed (or, when the bubble pastes, once it was pasted here).
 */
@Composable
private fun Practice(onDone: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalNotesPalette.current
    val runtime = remember { CompanionRuntime.get(context) }
    val state by runtime.state.collectAsState()
    val field = remember { mutableStateOf("") }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Practice follows the screen: on while it is in front, off when it leaves.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> setPracticing(context, true)
                Lifecycle.Event.ON_PAUSE -> setPracticing(context, false)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        setPracticing(context, true)
        PracticeDisposable(lifecycle, observer, context)
    }
    // The practice take is the newest dictation since this step opened.
    val opened = remember { System.currentTimeMillis() }
    val take = state.processes.lastOrNull { it.tool == CompanionTool.DICTATE && it.createdAt >= opened }
    val copied = take?.result != null
    LaunchedEffect(copied, field.value) {
        if (PracticeProgress.done(copied, runtime.pastes(), field.value, take?.result)) onDone()
    }
    NText(
        stringResource(if (runtime.pastes()) R.string.guide_bubble_body_paste else R.string.guide_bubble_body),
        15,
        palette.sec,
    )
    AndroidView(
        factory = { EditText(it).apply { addTextChangedListener(PracticeTextWatcher(field)); minLines = 3 } },
        modifier = Modifier.fillMaxWidth().testTag("bubble-practice"),
    )
}

/** Explains what the accessibility service reads and writes before it is turned on. */
@Composable
fun AccessDisclosure(onAccept: () -> Unit, onDecline: () -> Unit) {
    val palette = LocalNotesPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.testTag("access-disclosure")) {
        NText(stringResource(R.string.permission_access_title), 18, weight = FontWeight.SemiBold)
        NText(stringResource(R.string.permission_access_reason), 15, palette.sec)
        NText(stringResource(R.string.companion_disclosure_bubble), 15, palette.sec)
        PrimaryButton(stringResource(R.string.companion_accept), Modifier.fillMaxWidth(), onClick = onAccept)
        TextAction(onDecline, Modifier.heightIn(min = 48.dp)) {
            NText(stringResource(R.string.companion_decline), 15, palette.sec)
        }
    }
}

/**
 * The bubble as it shows over other apps, for guides. [rising] lets it rise into place once,
 * unless motion is [reduced].
 */
@Composable
fun BubblePreview(reduced: Boolean, rising: Boolean) {
    val context = LocalContext.current
    val prefs by OverlayPrefs.bubble(context).collectAsState()
    val lift = remember { Animatable(if (rising && !reduced) 1f else 0f) }
    LaunchedEffect(rising, reduced) {
        if (rising && !reduced) lift.animateTo(0f, tween(600)) else lift.snapTo(0f)
    }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .graphicsLayer {
                translationY = lift.value * 48.dp.toPx()
                alpha = 1f - lift.value
            }
            .testTag("bubble-preview"),
        contentAlignment = Alignment.Center,
    ) {
        Row {
            BubbleFigure(
                variant = prefs.variant,
                state = FigureState.IDLE,
                scale = prefs.size / 100f,
                side = BubbleSide.RIGHT,
                moving = !reduced,
            )
        }
    }
}
