/*
 * Builds the permission guide: a screen section that lists permission steps, opens the system
 * request or settings page for each, and gates audio capture on the microphone being granted.
 * rememberPermissionGuide holds one PermissionGuideState per context and refreshes it whenever the
 * activity resumes, so returning from a settings page updates the shown status.
 * rememberPermissionOpener turns a tap into either a runtime request or a settings jump, then
 * bumps state.revision. PermissionSteps keys each remembered step on that revision, so a bump
 * makes every card recompute its status. rememberGuidedCapturePermission ties these together in a
 * dialog sheet shown only when capture is not yet allowed.
 */
package com.alrerix.android.permissions

import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.R
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.Radius

@Composable
fun rememberPermissionGuide(): PermissionGuideState {
  val context = LocalContext.current
  // Keyed on context, so a new context builds a new state with its own GuidedPermissions, and the
  // effect below re-registers against it.
  val state = remember(context) { PermissionGuideState(GuidedPermissions(context)) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // ON_RESUME is the point where a user comes back from a settings page or a permission dialog, so
  // refreshing there picks up grants made outside the app. onDispose removes the observer when the
  // lifecycle or state changes or the caller leaves composition, so a stale state is never
  // refreshed.
  DisposableEffect(lifecycle, state) {
    val observer =
        LifecycleEventObserver { _, event ->
          if (event == Lifecycle.Event.ON_RESUME) state.refresh()
        }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
  }
  return state
}

@Composable
fun rememberPermissionOpener(
    state: PermissionGuideState
): (GuidedPermission) -> Unit {
  // Permission requests need a ComponentActivity.
  val activity = requireNotNull(LocalActivity.current as? ComponentActivity)
  val permissions = state.permissions
  // The permission being requested is kept in saveable state because the launcher's callback can
  // arrive after the activity was recreated; without it the result could not be matched to its
  // permission.
  var pending by rememberSaveable { mutableStateOf<GuidedPermission?>(null) }
  val launcher =
      rememberLauncherForActivityResult(
          ActivityResultContracts.RequestPermission()
      ) { granted ->
        try {
          // A null pending means the result cannot be attributed, so only the refresh runs.
          val requested = pending
          if (requested != null) permissions.result(requested, granted)
          state.refresh()
        } catch (error: Exception) {
          Log.e("PermissionGuide", "Cannot save permission result", error)
          state.error = R.string.permission_error
        }
        // Cleared after both success and failure, so a later result is never credited to an
        // earlier request.
        pending = null
      }
  // The returned lambda is rebuilt only when one of these keys changes, so callers can use it as a
  // stable remember key.
  return remember(state, permissions, activity, launcher) {
    { permission ->
      state.error = null
      try {
        permissions.machine.opened(permission)
        val runtime = permissions.runtimePermission(permission)
        // Permissions with no runtime name, or ones usesSettings reports as needing the settings
        // route for this activity, go to a settings page; all others use the system request
        // dialog, whose answer arrives in the launcher callback above.
        if (runtime == null || permissions.usesSettings(permission, activity)) {
          state.openSettings(permission, activity)
        } else {
          pending = permission
          launcher.launch(runtime)
        }
        // Bumping revision invalidates every step remembered against the old value in
        // PermissionSteps, so the cards redraw even before the resume refresh.
        state.revision++
      } catch (error: Exception) {
        Log.e("PermissionGuide", "Cannot open settings", error)
        state.error = R.string.permission_error
      }
    }
  }
}

@Composable
fun PermissionSteps(
    state: PermissionGuideState,
    permissions: List<GuidedPermission>
) {
  // Permission requests need a ComponentActivity.
  val activity = requireNotNull(LocalActivity.current as? ComponentActivity)
  val manager = state.permissions
  val palette = LocalNotesPalette.current
  // Reading revision here makes it a key of each step below; any change in revision recomputes
  // every step.
  val revision = state.revision
  val open = rememberPermissionOpener(state)
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    state.error?.let { NText(stringResource(it), 14, palette.err) }
    permissions.forEach { permission ->
      val step = remember(revision, permission) {
        // The step comes from the manager, using the activity as a second argument.
        manager.step(permission, activity)
      }
      Column(
          Modifier.fillMaxWidth()
              .background(palette.surface, Radius.card)
              .padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        NText(
          stringResource(title(permission)),
          16,
          fontWeight = FontWeight.SemiBold,
        )
        NText(
            stringResource(
              when (step.status) {
                PermissionStatus.GRANTED -> R.string.permission_done
                PermissionStatus.BLOCKED -> R.string.permission_blocked
                PermissionStatus.MISSING -> R.string.permission_missing
              }
            ),
            13,
            if (step.status == PermissionStatus.GRANTED) palette.ok else palette.warn,
        )
        // Granted permissions show only their title and done label; every other status gets the
        // reason, instructions and an open button.
        if (step.status != PermissionStatus.GRANTED) {
          NText(
            stringResource(reason(permission)),
            14,
            palette.sec,
          )
          // Shown when the step reports the user came back without granting, adding a
          // still-missing note under the reason.
          if (step.returnedWithoutGrant) {
            NText(
              stringResource(R.string.permission_still_missing),
              14,
              palette.warn,
            )
          }
          // The overlay step uses OverlayHelp in place of the plain instruction text, and
          // OverlayRefused below the button.
          if (permission == GuidedPermission.OVERLAY) {
            OverlayHelp(state, Modifier.padding(top = 6.dp))
          } else {
            NText(
              instruction(permission, manager.usesSettings(permission, activity)),
              14,
              palette.sec,
            )
          }
          // The spoken description joins the open label and the permission title, for example
          // "Open: Microphone", so screen readers can tell the buttons on different cards apart.
          val description =
            "${stringResource(R.string.permission_open)}: ${stringResource(title(permission))}"
          val openAction = stringResource(R.string.permission_open)
          // Keyed on open and permission, so the click handler keeps its identity across
          // recompositions while neither changes.
          val openClick = remember(open, permission) {
            { open(permission) }
          }
          // Only the overlay button gets the kept-in-view modifier, and its result depends on
          // whether the user returned without a grant.
          val keptInView = if (permission == GuidedPermission.OVERLAY)
            rememberKeptInView(step.returnedWithoutGrant)
          else Modifier
          PrimaryButton(
            openAction,
            "open_in_new",
            openClick,
            keptInView
              .padding(top = 4.dp)
              .semantics { contentDescription = description },
            48,
            true,
          )
          if (permission == GuidedPermission.OVERLAY) {
            OverlayRefused(state, step.returnedWithoutGrant)
          }
        }
      }
    }
  }
}

@Composable
fun instruction(permission: GuidedPermission, settings: Boolean): String = stringResource(
    when (permission) {
      GuidedPermission.ACCESSIBILITY ->
          when {
            // The manufacturer is compared ignoring case, so "samsung" and "Samsung" both choose
            // the Samsung text; any other maker gets the generic steps.
            Build.MANUFACTURER.equals("samsung", ignoreCase = true) -> R.string.permission_access_samsung
            Build.MANUFACTURER.equals("google", ignoreCase = true) -> R.string.permission_access_pixel
            else -> R.string.permission_access_other
          }
      GuidedPermission.RESTRICTED_SETTINGS -> R.string.permission_restricted_steps
      GuidedPermission.OVERLAY -> R.string.permission_overlay_steps
      // The settings flag picks the settings-page wording for notifications and microphone, and
      // the in-app allow wording otherwise.
      GuidedPermission.NOTIFICATIONS ->
          if (settings) R.string.permission_notifications_settings
          else R.string.permission_allow
      GuidedPermission.MICROPHONE ->
          if (settings) R.string.permission_mic_settings
          else R.string.permission_mic_allow
      GuidedPermission.EXACT_ALARMS -> R.string.permission_alarm_steps
      GuidedPermission.BATTERY -> R.string.permission_battery_steps
    },
    stringResource(R.string.companion_title),
)

/**
 * Maps each permission to the string resource id of its card title; the when is exhaustive, so it
 * yields an id for every case.
 */
fun title(p: GuidedPermission): Int = when (p) {
  GuidedPermission.ACCESSIBILITY -> R.string.permission_access_title
  GuidedPermission.RESTRICTED_SETTINGS -> R.string.permission_restricted_title
  GuidedPermission.OVERLAY -> R.string.permission_overlay_name
  GuidedPermission.NOTIFICATIONS -> R.string.permission_notifications_title
  GuidedPermission.MICROPHONE -> R.string.permission_mic_title
  GuidedPermission.EXACT_ALARMS -> R.string.permission_alarm_title
  GuidedPermission.BATTERY -> R.string.permission_battery_title
}

/**
 * Maps each permission to the string resource id of the text that explains why it is needed, one
 * id per case.
 */
fun reason(p: GuidedPermission): Int = when (p) {
  GuidedPermission.ACCESSIBILITY -> R.string.permission_access_reason
  GuidedPermission.RESTRICTED_SETTINGS -> R.string.permission_restricted_reason
  GuidedPermission.OVERLAY -> R.string.permission_overlay_reason
  GuidedPermission.NOTIFICATIONS -> R.string.permission_notifications_reason
  GuidedPermission.MICROPHONE -> R.string.permission_mic_reason
  GuidedPermission.EXACT_ALARMS -> R.string.permission_alarm_reason
  GuidedPermission.BATTERY -> R.string.permission_battery_reason
}

/**
 * Returns an action that runs [onReady] when the microphone is granted and
 * notifications are granted or their notice was already offered; otherwise
 * it shows a sheet with the missing steps.
 */
@Composable
fun rememberGuidedCapturePermission(onReady: () -> Unit): () -> Unit {
  val context = LocalContext.current
  val state = rememberPermissionGuide()
  // Saveable, so the sheet stays open across activity recreation.
  var showing by rememberSaveable { mutableStateOf(false) }
  // Holding onReady in updated state lets the returned action call the latest callback without
  // being rebuilt when the caller passes a new lambda.
  val continueCapture = rememberUpdatedState(onReady)
  if (showing) {
    Dialog(
      onDismissRequest = { showing = false },
      properties = DialogProperties(
        usePlatformDefaultWidth = false,
      ),
    ) {
      Box(Modifier.fillMaxSize()) {
        HalfSheet(
          stringResource(R.string.permission_capture_title),
          onDismiss = { showing = false },
          height = 48,
        ) {
          Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
          ) {
            // The sheet offers only these two steps, in this order.
            PermissionSteps(
              state,
              listOf(
                GuidedPermission.MICROPHONE,
                GuidedPermission.NOTIFICATIONS,
              ),
            )
          }
          // This bare read is there only for its dependency: it makes this block depend on
          // revision, so microphoneReady is recomputed after each open or refresh.
          state.revision
          // Only the microphone gates the continue button; notifications may still be missing when
          // it is enabled.
          val microphoneReady = state.permissions.granted(GuidedPermission.MICROPHONE)
          // When disabled, the button is faded to 45 percent opacity; tapping it while enabled
          // closes the sheet before running the capture callback.
          PrimaryButton(
            stringResource(R.string.permission_continue_capture),
            "mic",
            {
              showing = false
              continueCapture.value()
            },
            Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 0.dp)
              .fillMaxWidth()
              .graphicsLayer { alpha = if (microphoneReady) 1f else .45f },
            48,
            prominent = true,
            enabled = microphoneReady,
          )
        }
      }
    }
  }
  return remember(context, state, continueCapture) {
    {
      // A fresh GuidedPermissions is built on each tap, so the check reads values at tap time.
      val manager = GuidedPermissions(context)
      // Notifications are optional once the capture notice has been offered.
      val ready =
          manager.granted(GuidedPermission.MICROPHONE) &&
              (manager.granted(GuidedPermission.NOTIFICATIONS) ||
                  manager.captureNoticeOffered())
      if (ready) continueCapture.value()
      else {
        // The notice is marked offered before the sheet opens, and the state is refreshed, so the
        // sheet's steps show current status when it appears.
        manager.offerCaptureNotice()
        state.refresh()
        showing = true
      }
    }
  }
}
