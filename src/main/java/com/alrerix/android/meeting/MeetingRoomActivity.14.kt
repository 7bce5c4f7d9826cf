/*
 * Runs the screen for a meeting started from a MeetingLink, reading its link, note, language, name
 * and reentry flag from intent extras built by the companion. watchDevices registers an audio
 * device callback on the main thread that refreshes the output list and the current output, and
 * raises timed notices only while the stage is INSIDE. Mute state is delegated to
 * PageAudio.shared, and the companion also maps decibel levels for a meter and reopens a running
 * meeting.
 */
package com.alrerix.android.meeting

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorPrivacyManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import java.text.SimpleDateFormat
import java.util.Locale

class MeetingRoomActivity : ComponentActivity() {

    /**
     * Main-looper handler passed to registerAudioDeviceCallback, so device callbacks run on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Holds the callback registered by watchDevices; null until it has run.
     */
    private var deviceCallback: AudioDeviceCallback? = null

    private var link: MeetingLink? = null

    /**
     * Hour:minute formatter in the device locale, built on first use.
     */
    private val CLOCK by lazy { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    /** Keeps the list of outputs and the current output in step with connected audio devices,
     *  and tells the user inside the meeting when a Bluetooth device appears or the sound falls
     *  back to the speaker. */
    private fun watchDevices() {
        val audio = getSystemService(AudioManager::class.java)
        val deviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                outputs = MeetingOutput.available(audio!!)
                // Only Bluetooth SCO sinks count, so a Bluetooth input alone raises no notice.
                val btAdded = added.any { it.isSink && it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                if (btAdded) {
                    if (view.stage == MeetingStage.INSIDE) raise(RoomNotice.BLUETOOTH, 7000L)
                }
            }

            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                outputs = MeetingOutput.available(audio!!)
                // The previous output is kept before re-reading, so a switch from a headset to
                // SPEAKER raises the notice, while SPEAKER staying SPEAKER does not.
                val prev = output
                output = MeetingOutput.current(audio!!)
                // Warn only when the sound has just switched to the speaker.
                if (prev != AudioOutput.SPEAKER && output == AudioOutput.SPEAKER &&
                    view.stage == MeetingStage.INSIDE) raise(RoomNotice.ALTAVOZ, 7000L)
            }
        }
        audio.registerAudioDeviceCallback(deviceCallback, main)
        // The qualified this is needed because the local val shadows the field.
        this@MeetingRoomActivity.deviceCallback = deviceCallback
    }

    /** Whether the system offers a microphone privacy toggle; false when it can't be queried. */
    private fun micSwitch(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && runCatching {
            val manager = getSystemService(SensorPrivacyManager::class.java)
            manager != null && manager.supportsSensorToggle(SensorPrivacyManager.Sensors.MICROPHONE)
        }.getOrDefault(false)

    private fun granted(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Nothing is stored here, so every read and write goes through PageAudio.shared.
     */
    private var muted: Boolean
        get() = PageAudio.shared.micOff
        set(value) {
            PageAudio.shared.micOff = value
        }

    /**
     * Monotonic time since boot, unaffected by wall-clock changes.
     */
    fun now(): Long = SystemClock.elapsedRealtime()

    companion object {
        // Maps a level from -60 dB to -15 dB onto 0..1.
        internal fun meter(db: Float): Float = ((db + 60f) / 45f).coerceIn(0f, 1f)

        fun bringBack(context: Context) {
            // Does nothing when no meeting is open.
            if (!VirtualMeeting.open) return
            context.startActivity(
                Intent(context, MeetingRoomActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }

        private fun intent(
            context: Context, link: MeetingLink, note: String?, language: String?,
            name: String?, reentry: Boolean,
        ): Intent = Intent(context, MeetingRoomActivity::class.java)
            .putExtra("meeting_link", link.url)
            .putExtra("meeting_note", note)
            .putExtra("meeting_language", language)
            .putExtra("meeting_name", name)
            .putExtra("meeting_reentry", reentry)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun open(
            context: Context, link: MeetingLink, note: String?, language: String?,
            name: String? = null, reentry: Boolean = false,
        ) {
            // name defaults to null and reentry to false.
            context.startActivity(intent(context, link, note, language, name, reentry))
        }
    }
}
