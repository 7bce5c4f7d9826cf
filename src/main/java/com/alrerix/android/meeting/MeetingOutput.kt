/*
 * Where the call's audio plays: which outputs the phone offers now, which one is in use, and the
 * switch between them, through the audio manager's communication device (Android 12 on) or its
 * speakerphone and Bluetooth SCO switches before that. release hands the choice back to the
 * system when the room closes.
 */
package com.alrerix.android.meeting

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.alrerix.android.diagnostics.TechLog

/** The call's audio output. */
object MeetingOutput {

    private val BLUETOOTH_TYPES = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
    )

    private val EARPIECE_TYPES = setOf(
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
    )

    /** The outputs the phone offers now; the speaker always. */
    fun available(audio: AudioManager): Set<AudioOutput> = buildSet {
        add(AudioOutput.SPEAKER)
        val types = try {
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        } catch (e: RuntimeException) {
            TechLog.w("meeting", "audio outputs not read", e)
            emptyList()
        }
        if (types.any { it in EARPIECE_TYPES }) add(AudioOutput.EARPIECE)
        if (types.any { it in BLUETOOTH_TYPES }) add(AudioOutput.BLUETOOTH)
    }

    /** The output in use now. */
    fun current(audio: AudioManager): AudioOutput {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = audio.communicationDevice?.type
            return when {
                type == null -> AudioOutput.SPEAKER
                type in BLUETOOTH_TYPES -> AudioOutput.BLUETOOTH
                type in EARPIECE_TYPES -> AudioOutput.EARPIECE
                else -> AudioOutput.SPEAKER
            }
        }
        @Suppress("DEPRECATION")
        return when {
            audio.isBluetoothScoOn -> AudioOutput.BLUETOOTH
            audio.isSpeakerphoneOn -> AudioOutput.SPEAKER
            else -> AudioOutput.EARPIECE
        }
    }

    /** Moves the call's audio to [output]; false when the phone did not take it. */
    fun choose(audio: AudioManager, output: AudioOutput): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val wanted = when (output) {
                AudioOutput.SPEAKER -> setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                AudioOutput.EARPIECE -> EARPIECE_TYPES
                AudioOutput.BLUETOOTH -> BLUETOOTH_TYPES
            }
            val device = audio.availableCommunicationDevices.firstOrNull { it.type in wanted }
            device != null && audio.setCommunicationDevice(device)
        } else {
            @Suppress("DEPRECATION")
            when (output) {
                AudioOutput.SPEAKER -> {
                    audio.stopBluetoothSco()
                    audio.isBluetoothScoOn = false
                    audio.isSpeakerphoneOn = true
                }
                AudioOutput.EARPIECE -> {
                    audio.stopBluetoothSco()
                    audio.isBluetoothScoOn = false
                    audio.isSpeakerphoneOn = false
                }
                AudioOutput.BLUETOOTH -> {
                    audio.isSpeakerphoneOn = false
                    audio.startBluetoothSco()
                    audio.isBluetoothScoOn = true
                }
            }
            true
        }
    } catch (e: RuntimeException) {
        TechLog.w("meeting", "audio output not changed", e)
        false
    }

    /** Gives the output choice back to the system. */
    fun release(audio: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                if (audio.isBluetoothScoOn) {
                    audio.stopBluetoothSco()
                    audio.isBluetoothScoOn = false
                }
            }
        } catch (e: RuntimeException) {
            TechLog.w("meeting", "audio output not released", e)
        }
    }
}
