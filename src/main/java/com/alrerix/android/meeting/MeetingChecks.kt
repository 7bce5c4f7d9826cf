/*
 * Reads phone conditions that can spoil a meeting recording, turns them into an ordered list of
 * checks, and maps each check to the settings screen that fixes it. read gathers a Phone snapshot
 * in which every probe goes through safe and falls back to the value that raises no check. pending
 * then compares that snapshot against ENOUGH_MINUTES. Credit minutes are computed separately from
 * the current credit tariff and passed into read.
 */
package com.alrerix.android.meeting

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.permissions.GuidedPermission
import com.alrerix.android.permissions.GuidedPermissions
import com.alrerix.android.ui.CreditTariff

/**
 * The phone checks made before a meeting records.
 */
object MeetingChecks {

    /** Below this many minutes of credits or free space, a check is raised. */
    const val ENOUGH_MINUTES = 60.0

    /** Bytes one hour of recording takes on disk. */
    const val BYTES_PER_HOUR = 241_172_480L

    /**
     * pending adds checks in this same order, so it is also the order in which they are shown.
     */
    enum class Check {
        SMALL_WINDOW_OFF,
        BATTERY_LIMITED,
        NOTIFICATIONS_OFF,
        POWER_SAVER,
        LOW_CREDITS,
        LOW_SPACE,
    }

    /** What was read about the phone. */
    data class Phone(
        val smallWindow: Boolean = true,
        val batteryLimited: Boolean = false,
        val notifications: Boolean = true,
        val powerSaver: Boolean = false,
        val creditMinutes: Double? = null,
        val freeBytes: Long = Long.MAX_VALUE,
    ) {
        /**
         * Converts free bytes to minutes of recording: with half of BYTES_PER_HOUR free this gives
         * 30, which is below ENOUGH_MINUTES. The Long.MAX_VALUE default gives a value far above
         * it.
         */
        val spaceMinutes: Double get() = freeBytes / BYTES_PER_HOUR.toDouble() * 60
    }

    /** The checks that still need attention, in display order. */
    fun pending(phone: Phone): List<Check> = buildList {
        if (!phone.smallWindow) add(Check.SMALL_WINDOW_OFF)
        if (phone.batteryLimited) add(Check.BATTERY_LIMITED)
        if (!phone.notifications) add(Check.NOTIFICATIONS_OFF)
        if (phone.powerSaver) add(Check.POWER_SAVER)
        // Unknown credits raise no check; only a known value below 60 does.
        if (phone.creditMinutes != null && phone.creditMinutes < ENOUGH_MINUTES) add(Check.LOW_CREDITS)
        if (phone.spaceMinutes < ENOUGH_MINUTES) add(Check.LOW_SPACE)
    }

    /** Minutes of meeting the remaining credits buy, or null when they are unknown. */
    fun creditMinutes(remaining: Long?, speakers: Boolean, translate: Boolean): Double? =
        remaining?.let { it.coerceAtLeast(0) / creditsPerHour(speakers, translate) * 60 }

    /** Credits one hour of meeting costs, with the chosen extras. */
    fun creditsPerHour(speakers: Boolean, translate: Boolean): Double {
        // Each extra adds its own rate to the base meetings rate. For example, a base of 10 with a
        // speakers rate of 5 and translate on gives 15 plus translationPerHour.
        val tariff = CreditTariff.current
        return tariff.row("meetings").rate +
            (if (speakers) tariff.row("filesSpeakers").rate else 0.0) +
            (if (translate) translationPerHour() else 0.0)
    }

    /** Translation's own part of the hour. */
    fun translationPerHour(): Double {
        val tariff = CreditTariff.current
        // Translation's part is the meetingsTranslate rate minus the base rate, so adding it to
        // the base in creditsPerHour yields the full meetingsTranslate rate.
        return tariff.row("meetingsTranslate").rate - tariff.row("meetings").rate
    }

    /**
     * Builds a Phone snapshot. creditMinutes is passed through as given, and on any exception each
     * other field falls back to its no-check value, so an unreadable condition is hidden rather
     * than reported.
     */
    fun read(context: Context, creditMinutes: Double?): Phone {
        val permissions = GuidedPermissions(context)
        return Phone(
            smallWindow = smallWindowAllowed(context),
            batteryLimited = safe(false) {
                !permissions.granted(GuidedPermission.BATTERY)
            },
            notifications = safe(true) {
                permissions.granted(GuidedPermission.NOTIFICATIONS)
            },
            powerSaver = safe(false) {
                context.getSystemService(PowerManager::class.java).isPowerSaveMode
            },
            creditMinutes = creditMinutes,
            freeBytes = safe(Long.MAX_VALUE) {
                CaptureRuntime.get(context).store.root.usableSpace
            },
        )
    }

    /**
     * Whether the app may open its picture-in-picture window; true where the
     * phone has no such feature or the answer can't be read.
     */
    private fun smallWindowAllowed(context: Context): Boolean = safe(true) {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return@safe true
        }
        // Only reached on phones with picture-in-picture; any mode other than MODE_ALLOWED counts
        // as not allowed.
        val ops = context.getSystemService(AppOpsManager::class.java)
        @Suppress("DEPRECATION") val mode = ops.checkOpNoThrow(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), context.packageName,
        )
        mode == AppOpsManager.MODE_ALLOWED
    }

    /** The intent that opens the setting behind a check; none for low credits. */
    fun settings(context: Context, check: Check): Intent? {
        val self = Uri.fromParts("package", context.packageName, null)
        return when (check) {
            // The package Uri points the settings screen at this app.
            Check.SMALL_WINDOW_OFF -> Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", self)
            Check.BATTERY_LIMITED -> GuidedPermissions(context).settingsIntent(GuidedPermission.BATTERY)
            Check.NOTIFICATIONS_OFF -> GuidedPermissions(context).settingsIntent(GuidedPermission.NOTIFICATIONS)
            Check.POWER_SAVER -> Intent("android.settings.BATTERY_SAVER_SETTINGS")
            Check.LOW_CREDITS -> null
            Check.LOW_SPACE -> Intent("android.os.storage.action.MANAGE_STORAGE")
        }
    }

    /**
     * Runs read and, on any Exception, logs a warning and returns fallback; throwables that are
     * not Exceptions still propagate.
     */
    private fun <T> safe(fallback: T, read: () -> T): T =
        try {
            read()
        } catch (e: Exception) {
            TechLog.w("meeting", "phone check unavailable", e)
            fallback
        }

    /** True while the audio system is in a phone call. */
    fun callInProgress(context: Context): Boolean =
        safe(false) { context.getSystemService(AudioManager::class.java).mode == AudioManager.MODE_IN_CALL }

    /**
     * Opens this app's own details page in system settings.
     */
    fun appSettings(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
}
