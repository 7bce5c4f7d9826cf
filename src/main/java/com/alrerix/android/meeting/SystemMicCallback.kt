/*
 * Watches system recording changes and posts them to the activity's main thread, reporting whether
 * any client is silenced and whether the phone is in a call.
 */
package com.alrerix.android.meeting

import android.media.AudioManager
import android.media.AudioRecordingConfiguration

internal class SystemMicCallback(
    private val audio: AudioManager,
    private val med: MeetingRoomActivity,
) : AudioManager.AudioRecordingCallback() {
    override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
        val silenced = configs.any { it.isClientSilenced }
        val call = audio.mode == AudioManager.MODE_IN_CALL
        // A copy is taken so the posted block keeps this snapshot of the list.
        var seen = configs.toList()
        med.main.post {
            med.logSystemMic(seen)
            med.watch.on(MeetingEvent.SystemMic(silenced), med.now())
            med.watch.on(MeetingEvent.PhoneCall(call), med.now())
        }
    }
}
