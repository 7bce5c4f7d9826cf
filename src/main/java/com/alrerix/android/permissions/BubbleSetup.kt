/*
 * Works out the bubble setup guide from one snapshot of prefs and permission states: which steps
 * apply, which are done, which comes next, and which permission a step's button requests. read
 * fills the SetupSnapshot from OverlayPrefs and GuidedPermissions at call time, and every other
 * function here only reads that snapshot, so a later grant shows only in a fresh read. steps drops
 * ACCESSIBILITY when auto-write is off, current picks the first step in enum order that done
 * rejects, and progress counts the finished ones.
 */
package com.alrerix.android.permissions

import android.content.Context
import android.os.Build
import com.alrerix.android.overlay.OverlayPrefs

object BubbleSetup {
    /** Whether one step needs nothing more from the user. */
    fun done(step: SetupStep, s: SetupSnapshot): Boolean = when (step) {
        // Notifications are asked for inside this step, but a skip answers the
        // ask as well as a grant does.
        SetupStep.MICROPHONE ->
            s.microphone && (s.notifications || s.notificationsSkipped)
        // The overlay step has no inner ask, so only the overlay grant ends it.
        SetupStep.OVERLAY -> s.overlay
        // Declining ends the accessibility step as surely as granting the
        // service does.
        SetupStep.ACCESSIBILITY -> !s.autoWrite || s.accessDeclined ||
            (s.accessConsent && s.accessibility)
        // Practice ends only on the stored practiced flag, which is why its permission below is
        // null.
        SetupStep.PRACTICE -> s.practiced
    }

    /**
     * Whether setup is live at all: the bubble is on, its consent is held,
     * and the permissions it needs are still there.
     */
    fun active(context: Context): Boolean =
        OverlayPrefs.isEnabled(context) &&
            OverlayPrefs.hasConsent(context) &&
            !GuidedPermissions(context).bubbleMissing()

    /**
     * Whether the "finish setup" notice may be shown: only while there is
     * something left to do, and never once it has been dismissed.
     */
    fun noticeVisible(s: SetupSnapshot, dismissed: Boolean): Boolean =
        !dismissed && current(s) != null

    /**
     * The list depends only on autoWrite, so current and progress always walk the same steps for a
     * given snapshot.
     */
    fun steps(s: SetupSnapshot): List<SetupStep> = stepsOf(s.autoWrite)

    /**
     * Enum order is kept; with autoWrite false every entry but ACCESSIBILITY remains, so progress
     * is counted against one fewer step.
     */
    fun stepsOf(autoWrite: Boolean): List<SetupStep> =
        // Without auto-write there is nothing for the accessibility service to do.
        SetupStep.entries.filter { autoWrite || it != SetupStep.ACCESSIBILITY }

    /** The earliest step the user still has to do. */
    fun current(s: SetupSnapshot): SetupStep? = steps(s).firstOrNull { !done(it, s) }

    /**
     * Counts finished steps anywhere in the list, not only a leading run: microphone missing but
     * overlay granted gives progress 1 while current is still MICROPHONE.
     */
    fun progress(s: SetupSnapshot): Int = steps(s).count { done(it, s) }

    /**
     * Which permission a step's button requests, or null when the step grants
     * nothing of its own.
     */
    fun permission(step: SetupStep, s: SetupSnapshot): GuidedPermission? = when (step) {
        SetupStep.MICROPHONE -> when {
            // The microphone is asked first; the button turns to notifications only once the
            // microphone is granted.
            !s.microphone -> GuidedPermission.MICROPHONE
            // After a skip nothing is requested, matching done, which takes the skip as an answer.
            !s.notifications && !s.notificationsSkipped -> GuidedPermission.NOTIFICATIONS
            else -> null
        }
        // The overlay request is returned even when it is already granted; done decides whether
        // the step is still current.
        SetupStep.OVERLAY -> GuidedPermission.OVERLAY
        // A restricted service goes to the restricted-settings screen first.
        SetupStep.ACCESSIBILITY ->
            if (s.restricted && !s.accessibility) GuidedPermission.RESTRICTED_SETTINGS
            else GuidedPermission.ACCESSIBILITY
        SetupStep.PRACTICE -> null
    }

    /** What the guide is built from. */
    fun read(
        context: Context,
        permissions: GuidedPermissions = GuidedPermissions(context),
    ): SetupSnapshot = SetupSnapshot(
        consent = OverlayPrefs.hasConsent(context),
        enabled = OverlayPrefs.isEnabled(context),
        microphone = permissions.granted(GuidedPermission.MICROPHONE),
        notifications = permissions.granted(GuidedPermission.NOTIFICATIONS),
        notificationsSkipped = OverlayPrefs.notificationsSkipped(context),
        overlay = permissions.granted(GuidedPermission.OVERLAY),
        accessibility = permissions.granted(GuidedPermission.ACCESSIBILITY),
        restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            (permissions.restriction() == Restriction.BLOCKED || permissions.restrictionReported()),
        practiced = OverlayPrefs.practiced(context),
        autoWrite = permissions.autoWrite,
        accessConsent = OverlayPrefs.hasAccessConsent(context),
        accessDeclined = OverlayPrefs.accessDeclined(context),
    )
}
