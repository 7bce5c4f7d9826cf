/*
 * A lifecycle start/stop effect returns this object, so its cleanup runs both when the lifecycle
 * stops and when the effect leaves composition.
 */
package com.alrerix.android.ui

import android.content.Context

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import com.alrerix.android.system.ApkInstaller
import com.alrerix.android.system.UpdateGate

import kotlinx.coroutines.Job

/// On stop or dispose: cancels the running update job, ends browsing and hands over to the installer.
class ApkUpdateStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val job: Job,
    private val app: Context,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        // The job is cancelled before the gate flag is cleared and the installer runs.
        job.cancel()
        UpdateGate.browsing = false
        ApkInstaller.whenAway(app)
    }
}
