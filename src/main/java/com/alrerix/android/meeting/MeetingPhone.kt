/*
 * Reads the phone conditions that matter during a meeting (battery, heat, free space, metered
 * network, call volume, power saving) into one PhoneState, and turns them into the room's phone
 * notices, the heat notice for the page's heat steps, the video size each heat step asks of the
 * page, and the log lines about them. Every read falls back to the value that raises nothing, as
 * MeetingChecks does; the rest only reads its arguments.
 */
package com.alrerix.android.meeting

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog

/** The phone during a meeting. */
object MeetingPhone {

    /** Below this many minutes of free space, ESPACIO shows. */
    const val SPACE_MINUTES = 30L

    /** At or below this battery percent, while not charging, BATERIA shows. */
    const val LOW_BATTERY = 15

    /** From this thermal status on (severe), CALOR shows when the page has no heat steps. */
    const val HOT = 3

    /** One snapshot of the phone. */
    fun read(context: Context): PhoneState {
        val battery = safe(null) { context.getSystemService(BatteryManager::class.java) }
        val power = safe(null) { context.getSystemService(PowerManager::class.java) }
        val audio = safe(null) { context.getSystemService(AudioManager::class.java) }
        val network = safe(null) { context.getSystemService(ConnectivityManager::class.java) }
        return PhoneState(
            batteryPercent = safe(100) {
                battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 } ?: 100
            },
            charging = safe(true) { battery?.isCharging ?: true },
            thermal = safe(0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) power?.currentThermalStatus ?: 0 else 0
            },
            freeBytes = safe(Long.MAX_VALUE) { CaptureRuntime.get(context).store.root.usableSpace },
            metered = safe(false) { network?.isActiveNetworkMetered ?: false },
            volumeZero = safe(false) { audio?.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0 },
            powerSave = safe(false) { power?.isPowerSaveMode ?: false },
        )
    }

    /** Minutes of meeting recording the free space still holds. */
    fun minutesLeft(phone: PhoneState): Long =
        if (phone.freeBytes == Long.MAX_VALUE) Long.MAX_VALUE
        else phone.freeBytes * 60L / MeetingChecks.BYTES_PER_HOUR

    /**
     * The phone notices that apply now. Space and mobile data matter only while a recording is
     * [alive]; DATOS is told once, so it is left out once [dataTold]; CALOR comes from here only
     * when the page has no heat [steps].
     */
    fun notices(phone: PhoneState, alive: Boolean, dataTold: Boolean, steps: Boolean): Set<RoomNotice> = buildSet {
        if (alive && minutesLeft(phone) < SPACE_MINUTES) add(RoomNotice.ESPACIO)
        if (phone.batteryPercent <= LOW_BATTERY && !phone.charging) add(RoomNotice.BATERIA)
        if (!steps && phone.thermal >= HOT) add(RoomNotice.CALOR)
        if (phone.volumeZero) add(RoomNotice.VOLUMEN)
        if (alive && phone.metered && !dataTold) add(RoomNotice.DATOS)
    }

    /**
     * What the heat notice does for heat [step], given what was told before ([heard]): null when
     * nothing changes; otherwise the new memory and, when the notice shows again, its arguments
     * (level, and "1" at level 3 while the camera is on and the video is already at its least) and
     * how long it shows. Levels 1 and 2 show for [laterActive] ms; level 3 stays while the camera
     * can still be turned off.
     */
    fun heatTell(
        step: Int,
        heard: HeatHeard?,
        inside: Boolean,
        cameraOn: Boolean,
        shown: Boolean,
        laterActive: Long,
    ): HeatTell? {
        val before = heard ?: HeatHeard()
        if (!inside) return null
        return when {
            // Cooled all the way down: the notice goes and the memory starts over.
            step == 0 -> if (before.top > 0 || before.at > 0) HeatTell(HeatHeard()) else null
            // Hotter than last told: tell the new level.
            step > before.at -> HeatTell(
                HeatHeard(maxOf(before.top, step), step),
                heatArgs(step, cameraOn),
                if (step == HeatSteps.MAX && cameraOn) -1 else laterActive,
            )
            // Cooler than last told: the notice goes until it heats up again.
            step < before.at -> HeatTell(HeatHeard(before.top, step))
            // At the top with the camera on and the offer not showing: offer again.
            step == HeatSteps.MAX && cameraOn && !shown -> HeatTell(before, heatArgs(step, true), -1)
            // The camera went off while the offer showed: the offer is moot.
            step == HeatSteps.MAX && !cameraOn && shown -> HeatTell(before, heatArgs(step, false), laterActive)
            else -> null
        }
    }

    private fun heatArgs(step: Int, cameraOn: Boolean): List<String> =
        if (step == HeatSteps.MAX) listOf(step.toString(), if (cameraOn) "1" else "0") else listOf(step.toString())

    /** The camera video the page is asked to send at heat [step]: smaller and slower as it heats. */
    fun heatVideo(step: Int): HeatVideo = when (step.coerceIn(0, HeatSteps.MAX)) {
        0 -> HeatVideo(960, 720, 30)
        1 -> HeatVideo(640, 480, 24)
        2 -> HeatVideo(480, 360, 15)
        else -> HeatVideo(320, 240, 10)
    }

    /** A change of thermal status, with what may explain it. */
    fun thermalLine(phone: PhoneState, before: Int, cameraOn: Boolean, secondsInside: Long): String =
        "phone thermal $before>${phone.thermal} camera=${if (cameraOn) 1 else 0} inside=${secondsInside}s " +
            "battery=${phone.batteryPercent} charging=${if (phone.charging) 1 else 0} " +
            "powerSave=${if (phone.powerSave) 1 else 0}"

    /** A change of heat step. */
    fun heatLine(step: Int, before: Int, thermal: Int): String {
        val video = heatVideo(step)
        return "heat step $before>$step thermal=$thermal video=${video.width}x${video.height}@${video.fps}"
    }

    private fun <T> safe(fallback: T, read: () -> T): T =
        try {
            read()
        } catch (e: Exception) {
            TechLog.w("meeting", "phone state unavailable", e)
            fallback
        }
}
