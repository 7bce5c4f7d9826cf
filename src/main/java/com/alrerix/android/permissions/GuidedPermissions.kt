/*
 * Tracks which device permissions the overlay features need and decides how to guide the user to
 * each one. Grant state is always read live from system services. Hints that must outlive the
 * screen are kept in private SharedPreferences: denial counts, a marker for a visit to overlay
 * settings, a reported restriction and an offered notice. resumed() reconciles these hints with
 * the live state before telling PermissionMachine to re-evaluate. step() combines grant state with
 * the choice between a runtime prompt and a Settings screen. Helpers build Settings intents and
 * detect install sources or other dictation tools that may interfere.
 */
package com.alrerix.android.permissions

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.InstallSourceInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.edit

import com.alrerix.android.overlay.AutoWrite
import com.alrerix.android.overlay.FieldFocusAccessibilityService
import com.alrerix.android.overlay.OverlayPrefs

/**
 * Name of the private preferences file that holds denial counts and flags.
 */
const val PERMISSION_PREFS = "guided-permissions"

class GuidedPermissions(private val context: Context) {
    private val prefs = context.getSharedPreferences(PERMISSION_PREFS, Context.MODE_PRIVATE)
    val machine = PermissionMachine()
    /**
     * Compared against the enabled accessibility services, and used as the highlight target in
     * accessibility settings.
     */
    val service = ComponentName(context, FieldFocusAccessibilityService::class.java)

    /**
     * Set before sending the user to overlay settings, so resumed() can tell that the return came
     * from that screen.
     */
    fun overlayOpened() = prefs.edit { putBoolean("overlay-opened", true) }
    fun resumed() {
        if (prefs.getBoolean("overlay-opened", false)) {
            // Once the overlay is granted the marker is cleared; until then it stays, and
            // machine.opened is called on every resume.
            if (granted(GuidedPermission.OVERLAY)) prefs.edit { remove("overlay-opened") }
            else machine.opened(GuidedPermission.OVERLAY)
        }
        machine.resumed()
        // Only runtime permissions carry denial counts, so a grant made later in Settings resets
        // the count through result(). For example, a microphone denied twice and then enabled in
        // app info goes back to 0.
        listOf(GuidedPermission.MICROPHONE, GuidedPermission.NOTIFICATIONS).forEach { permission ->
            if (denials(permission) > 0 && granted(permission)) {
                result(permission, true)
            }
        }
        // A restriction reported earlier is dropped once accessibility is actually on, which lets
        // RESTRICTED_SETTINGS count as granted again.
        if (restrictionReported() && granted(GuidedPermission.ACCESSIBILITY)) reportRestriction(false)
    }

    fun denials(permission: GuidedPermission) = prefs.getInt("denials:$permission", 0)
    fun result(permission: GuidedPermission, granted: Boolean) {
        // commit() writes synchronously and check throws if the write failed, so machine.resumed()
        // never runs on a stale count. A denial increments the count (0 to 1 to 2) and a grant
        // resets it to 0.
        check(prefs.edit().putInt("denials:$permission", if (granted) 0 else denials(permission) + 1).commit())
        machine.resumed()
    }

    fun captureNoticeOffered() = prefs.getBoolean("capture-notice-offered", false)
    fun offerCaptureNotice() = prefs.edit { putBoolean("capture-notice-offered", true) }

    /**
     * Also written synchronously and checked, because granted() reads this flag immediately
     * afterwards.
     */
    fun reportRestriction(value: Boolean) = check(prefs.edit().putBoolean("restriction-reported", value).commit())
    fun restrictionReported() = prefs.getBoolean("restriction-reported", false)

    /**
     * The restricted-settings state matters only on Android 13 and later, when auto-write is
     * declared and accessibility is still off; in every other case the op is not queried.
     */
    fun restriction(): Restriction {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !autoWrite ||
            granted(GuidedPermission.ACCESSIBILITY)
        ) return Restriction.CLEAR
        return try {
            // Reads the app op by its string name for this app's uid and package; a mode outside
            // the three handled ones, such as MODE_DEFAULT, maps to UNKNOWN.
            val mode = context.getSystemService(AppOpsManager::class.java)!!.unsafeCheckOpNoThrow(
                "android:access_restricted_settings",
                context.applicationInfo.uid,
                context.packageName,
            )
            when (mode) {
                AppOpsManager.MODE_ALLOWED -> Restriction.CLEAR
                AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_IGNORED -> Restriction.BLOCKED
                else -> Restriction.UNKNOWN
            }
        } catch (error: RuntimeException) {
            // A failed lookup is logged and reported as UNKNOWN rather than BLOCKED.
            Log.w("GuidedPermissions", "Restricted settings status unavailable", error)
            Restriction.UNKNOWN
        }
    }

    fun granted(permission: GuidedPermission) = when (permission) {
        GuidedPermission.OVERLAY -> Settings.canDrawOverlays(context)
        // Each enabled service id is parsed back into a ComponentName and compared with this app's
        // service; ids that cannot be parsed give null and never match.
        GuidedPermission.ACCESSIBILITY -> context.getSystemService(AccessibilityManager::class.java)!!
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { ComponentName.unflattenFromString(it.id) == service }
        // Granted only when the op is clear and no block was reported, so a user report overrides
        // an ALLOWED mode.
        GuidedPermission.RESTRICTED_SETTINGS -> restriction() == Restriction.CLEAR && !restrictionReported()
        // Needs both the app-level notification switch and, from Android 13, the runtime
        // permission.
        GuidedPermission.NOTIFICATIONS -> context.getSystemService(NotificationManager::class.java)!!
            .areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(Manifest.permission.POST_NOTIFICATIONS))
        GuidedPermission.MICROPHONE -> has(Manifest.permission.RECORD_AUDIO)
        // Exact alarms need no grant before Android 12.
        GuidedPermission.EXACT_ALARMS -> Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
        GuidedPermission.BATTERY -> context.getSystemService(PowerManager::class.java)!!
            .isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun has(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns the permission string to request through the runtime dialog, or null when only
     * Settings can grant it. Notifications return null below Android 13 or once already granted.
     */
    fun runtimePermission(permission: GuidedPermission): String? = when (permission) {
        GuidedPermission.NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !has(Manifest.permission.POST_NOTIFICATIONS)
        ) Manifest.permission.POST_NOTIFICATIONS else null
        GuidedPermission.MICROPHONE -> Manifest.permission.RECORD_AUDIO
        else -> null
    }

    /**
     * Without a runtime permission, Settings is always used. With one, two denials mean Settings.
     * After a single denial, Settings is used only when the system no longer offers a rationale,
     * so denials=1 with shouldShow false gives true.
     */
    fun usesSettings(permission: GuidedPermission, activity: Activity): Boolean {
        val required = runtimePermission(permission) ?: return true
        return denials(permission) >= 2 || denials(permission) > 0 &&
            !activity.shouldShowRequestPermissionRationale(required)
    }

    fun step(permission: GuidedPermission, activity: Activity): PermissionStep {
        // && binds tighter than ||. Accessibility and restricted settings go to Settings when
        // blocked or reported; runtime permissions go there when usesSettings says so.
        val settings = permission in listOf(GuidedPermission.ACCESSIBILITY, GuidedPermission.RESTRICTED_SETTINGS) &&
            (restriction() == Restriction.BLOCKED || restrictionReported()) ||
            runtimePermission(permission) != null && usesSettings(permission, activity)
        return machine.step(permission, granted(permission), settings)
    }

    fun settingsIntent(permission: GuidedPermission): Intent {
        val packageUri = Uri.parse("package:${context.packageName}")
        return when (permission) {
            // The fragment args key asks Settings to highlight this app's service in the list.
            GuidedPermission.ACCESSIBILITY -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
                // The flat package/class form is passed both as a top-level extra and inside the
                // bundle.
                val target = service.flattenToString()
                putExtra(":settings:fragment_args_key", target)
                putExtra(":settings:show_fragment_args", Bundle().apply { putString(":settings:fragment_args_key", target) })
            }
            GuidedPermission.OVERLAY -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
            GuidedPermission.NOTIFICATIONS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            GuidedPermission.EXACT_ALARMS ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri)
                else appInfoIntent()
            // BATTERY opens the global optimization list, not a per-app request.
            // RESTRICTED_SETTINGS, MICROPHONE and any other permission open this app's details
            // page.
            GuidedPermission.BATTERY -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            else -> appInfoIntent()
        }
    }

    /**
     * Picks which overlay settings layout the guidance should describe, by API level and
     * manufacturer; the manufacturer match ignores case.
     */
    val overlayScreen: OverlayScreen
        get() = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> OverlayScreen.APP_PAGE
            Build.MANUFACTURER.equals("samsung", true) -> OverlayScreen.SAMSUNG_LIST
            else -> OverlayScreen.LIST
        }

    /**
     * Flags low-RAM devices on Android 10 and later while the overlay is not yet granted.
     */
    fun overlayMayBeUnavailable() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !granted(GuidedPermission.OVERLAY) &&
            context.getSystemService(ActivityManager::class.java)!!.isLowRamDevice

    /**
     * A non-null test override wins. Otherwise the install source decides on API 35 and later, and
     * a missing package record returns false from the whole function.
     */
    fun overlayMayBeRefused(): Boolean {
        return overlayRefusableForTest ?: (
        if (Build.VERSION.SDK_INT >= 35) overlayRefusable(
            Build.VERSION.SDK_INT,
            try {
                context.packageManager.getInstallSourceInfo(context.packageName).packageSource
            } catch (error: PackageManager.NameNotFoundException) {
                Log.w("GuidedPermissions", "Install source unavailable", error)
                return false
            },
        ) else false
    )
    }

    fun appInfoIntent() = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    )

    /**
     * Re-read on every access rather than cached.
     */
    val autoWrite: Boolean get() = AutoWrite.declared(context)
    /**
     * Accessibility joins the bubble's requirements only when auto-write is declared and the user
     * has given access consent.
     */
    fun bubblePermissions() = if (autoWrite && OverlayPrefs.hasAccessConsent(context)) {
        listOf(GuidedPermission.ACCESSIBILITY, GuidedPermission.OVERLAY)
    } else listOf(GuidedPermission.OVERLAY)

    fun bubbleMissing() = bubblePermissions().any { !granted(it) }

    /**
     * Any runtime failure during the lookup counts as no conflict.
     */
    fun possibleDictationConflict(): Boolean = try {
        dictationConflict()
    } catch (error: RuntimeException) {
        Log.w("GuidedPermissions", "Dictation conflict check unavailable", error)
        false
    }

    private fun dictationConflict(): Boolean {
        val pm = context.packageManager
        val routed = context.getSystemService(AccessibilityManager::class.java)!!
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any {
                val servicePackage = it.resolveInfo?.serviceInfo?.packageName
                servicePackage != context.packageName &&
                    isDictationDescription(listOfNotNull(it.resolveInfo?.loadLabel(pm)?.toString(), it.loadDescription(pm)).joinToString(" "))
            }
        if (routed) return true

        // An absent setting becomes an empty string, which parses to null and so matches no input
        // method.
        val currentId = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD).orEmpty()
        val current = ComponentName.unflattenFromString(currentId)
        return context.getSystemService(InputMethodManager::class.java)!!
            .enabledInputMethodList.any {
                // Only the current default keyboard counts, not every enabled one, and only when
                // it belongs to another package.
                it.component == current && it.packageName != context.packageName &&
                    isDictationDescription(it.loadLabel(pm).toString())
            }
    }
}

/**
 * Case-insensitive and unanchored, with English and Spanish terms; the dot in speech.to.text
 * matches any character, so "speech-to-text" matches. The regex is compiled on every call.
 */
fun isDictationDescription(value: String) = Regex(
    "(?i)dicta(?:tion|do|r)|voice (?:typ|input)|speech.to.text|escritura por voz|entrada de voz"
).containsMatchIn(value)

/**
 * Volatile so a value set by a test thread is seen by the code under test; null means the real
 * check runs.
 */
@Volatile
var overlayRefusableForTest: Boolean? = null

/**
 * Only installs from a local or downloaded file on API 35 or later count: (35, DOWNLOADED_FILE)
 * gives true, while (34, DOWNLOADED_FILE) or a store install gives false.
 */
fun overlayRefusable(sdk: Int, source: Int) = sdk >= 35 &&
    (source == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE || source == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
