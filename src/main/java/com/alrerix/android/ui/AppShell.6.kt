/*
 * Shows the inline notices at the top of a screen and holds small helpers that set or read Compose
 * state values. BubbleNoticeWatcher copies the bubble state it remembers into the shared
 * ShellNotices holder. ScreenNotices reads that holder to pick at most one bubble banner, which it
 * shows below the capture and APK update notices. The watcher has to be composed somewhere, or
 * ScreenNotices only sees whatever ShellNotices already held. Dismissing a banner writes back to
 * the same holder, so every screen reading it sees the change.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.overlay.AutoWrite
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.permissions.BubbleSetup
import com.alrerix.android.permissions.BubbleSetupActivity
import com.alrerix.android.permissions.PermissionGuideActivity
import com.alrerix.android.permissions.rememberBubbleMissing

@Composable
private fun BubbleNoticeWatcher() {
  val missing = rememberBubbleMissing()
  val setup = rememberBubbleSetupNotice()
  // SideEffect runs only after a composition succeeds, so the shared holder is never written by a
  // composition that is later thrown away.
  SideEffect {
    ShellNotices.bubbleMissing = missing
    ShellNotices.bubbleSetup = setup
  }
}

/**
 * Inline notices for the current screen: the capture notice, the APK update notice and,
 * when needed, either the guided bubble setup banner or the missing-bubble banner.
 * Hiding the missing-bubble banner only lasts while [ShellNotices] keeps it hidden.
 */
@Composable
fun ScreenNotices(modifier: Modifier = Modifier) {
  val ctx = LocalContext.current
  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    CaptureInlineNotice()
    ApkUpdateInline()
    // A non-null setup step always takes priority, so the missing-bubble banner can show only when
    // this is null.
    val setupStep = ShellNotices.bubbleSetup
    if (setupStep != null) {
      // The guided setup gets its own banner; its button says whether it starts or
      // continues. Dismiss acknowledges the preference.
      InlineNotice(
          title = tr("Activa tu burbuja", "Turn on your bubble"),
          icon = "bubble_chart",
          tone = NoticeTone.Info,
          modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp).testTag("bubble-setup-notice"),
          subtitle =
              stringResource(
                  R.string.bubble_setup_progress,
                  setupStep,
                  BubbleSetup.stepsOf(AutoWrite.declared(ctx)).size,
              ),
          action = if (setupStep == 0) tr("Empezar", "Start") else tr("Seguir", "Continue"),
          onAction = { BubbleSetupActivity.open(ctx) },
          onDismiss = {
            try {
              // The preference is saved before the in-memory state is cleared. If saving throws,
              // the banner stays visible and only a log line is written.
              OverlayPrefs.dismissSetupNotice(ctx)
              ShellNotices.bubbleSetup = null
              // Bumping setupRevision gives anything that reads it a new value after the setup
              // notice is dismissed.
              ShellNotices.setupRevision++
            } catch (e: Exception) {
              TechLog.e("notices", "setup notice not hidden", e)
            }
          },
      )
    } else if (ShellNotices.bubbleMissing && !ShellNotices.bubbleHidden) {
      // Dismissing this banner sets only ShellNotices.bubbleHidden. Nothing is saved here, so it
      // stays hidden only while that flag is true.
      InlineNotice(
          title = stringResource(R.string.permission_bubble_missing),
          action = stringResource(R.string.permission_bubble_title),
          icon = "bubble_chart",
          modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
          onAction = {
            try {
              // If the guide cannot be started, the exception is logged and turned into an error
              // notice, so the tap does not crash.
              ctx.startActivity(PermissionGuideActivity.intent(ctx))
            } catch (e: Exception) {
              TechLog.e("notices", "permission guide unavailable", e)
              Notices.add(
                  Notices.Level.ERROR,
                  tr("No se pudo abrir la guía de permisos.", "The permission guide could not open."),
              )
            }
          },
          onDismiss = { ShellNotices.bubbleHidden = true },
      )
    }
  }
}

/**
 * Writes the chosen tab into the shared state. Compose then recomposes whatever reads tab.value.
 */
internal fun appShellLambda6(tab: MutableState<Tab>, next: Tab) {
                        tab.value = next
                      }

private fun appShellLambda9(tab: MutableState<Tab>, next: Tab) {
                            tab.value = next
                          }

/**
 * Assigns the settings page. Like the other setters, it performs no check, so setting the same
 * value again is harmless.
 */
private fun appShellLambda12(page: MutableState<SettingsPage>, value: SettingsPage) {
                      page.value = value
                    }

private fun appShellLambda15(page: MutableState<SettingsPage>, value: SettingsPage) {
                    page.value = value
                  }

private fun appShellLambda30(text: MutableState<String>, value: String) {
                                text.value = value
                              }

internal fun appShellLambda49(text: MutableState<String>, value: String) {
                            text.value = value
                          }

/**
 * Each of these getters reads State.value. When called during composition, that read makes the
 * caller recompose when the value changes.
 */
private fun appShellLambda65(text: State<String>): String = text.value

private fun appShellLambda67(inVoice: State<Boolean>): Boolean =
              inVoice.value

private fun appShellLambda69(inSettings: State<Boolean>): Boolean =
              inSettings.value

private fun appShellLambda84(uNotices: State<List<Notices.Notice>>): List<Notices.Notice> =
      uNotices.value

private fun appShellLambda85(uRevision: State<Long>): Long =
          uRevision.value

/**
 * Using intValue on MutableIntState stores the Int without boxing it.
 */
private fun techLogHostLambda2(open: MutableIntState, value: Int) {
  open.intValue = value
            }

private fun techLogHostLambda5(lines: MutableState<List<TechLog.Line>>, value: List<TechLog.Line>) {
    lines.value = value
                          }

/**
 * Replaces the whole Pair at once, so readers never see one half updated without the other.
 */
private fun techLogHostLambda8(file: MutableState<Pair<Long, String>>, value: Pair<Long, String>) {
    file.value = value
                          }

private fun noticesHostLambda0(items: State<List<Notices.Notice>>): List<Notices.Notice> =
    items.value
