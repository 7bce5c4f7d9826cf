/*
 * Acts as the stop-or-dispose result of a lifecycle effect: it stops live notes first, then sends
 * usage, and a null activity counts as not recreating, so that send is final.
 */
package com.alrerix.android.ui

import android.app.Activity

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class AppShellStopOrDispose(
  private val scope: LifecycleStartStopEffectScope,
  private val viewModel: AppViewModel,
  private val activity: Activity?,
) : LifecycleStopOrDisposeEffectResult {
  override fun runStopOrDisposeEffect() {
    viewModel.stopLiveNotes()
    // Usage is sent as final unless the activity is only being recreated
    viewModel.sendUsage(!(activity?.isChangingConfigurations ?: false))
  }
}
