/*
 * Turns audio device plug and unplug events into increments of a shared Compose state counter, so
 * composables reading it recompose.
 */
package com.alrerix.android.ui

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

import androidx.compose.runtime.MutableState

// Bumps the counter whenever an audio device is added or removed.
internal class PluggedCallback(private val pluggedDelegate: MutableState<Int>) : AudioDeviceCallback() {
    /**
     * The device array is ignored and may be null; only the count change matters.
     */
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) { pluggedDelegate.value++ }

    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) { pluggedDelegate.value++ }
}
