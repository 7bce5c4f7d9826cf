/*
 * Unregisters a PluggedCallback from the AudioManager when the Compose effect that registered it
 * is disposed.
 */
package com.alrerix.android.ui

import android.media.AudioManager

import androidx.compose.runtime.DisposableEffectResult

internal class AudioCallbackDisposer(private val manager: AudioManager, private val callback: PluggedCallback) : DisposableEffectResult {
    override fun dispose() = manager.unregisterAudioDeviceCallback(callback)
}
