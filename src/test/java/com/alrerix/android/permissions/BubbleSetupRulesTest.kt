package com.alrerix.android.permissions

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the setup guides rest on: which step comes next and what its button asks for, and when
 * a permission counts as left without a grant.
 */
class BubbleSetupRulesTest {
    private val start = SetupSnapshot(
        consent = true, enabled = true, microphone = false, notifications = false, notificationsSkipped = false,
        overlay = false, accessibility = false, restricted = false, practiced = false,
    )

    @Test
    fun stepsComeInOrderAndEachButtonAsksForWhatIsStillMissing() {
        assertEquals(SetupStep.MICROPHONE, BubbleSetup.current(start))
        assertEquals(GuidedPermission.MICROPHONE, BubbleSetup.permission(SetupStep.MICROPHONE, start))
        val heard = start.copy(microphone = true)
        // The microphone step also asks for notifications; a skip answers that as a grant does.
        assertEquals(GuidedPermission.NOTIFICATIONS, BubbleSetup.permission(SetupStep.MICROPHONE, heard))
        assertEquals(SetupStep.MICROPHONE, BubbleSetup.current(heard))
        val skipped = heard.copy(notificationsSkipped = true)
        assertNull(BubbleSetup.permission(SetupStep.MICROPHONE, skipped))
        assertEquals(SetupStep.OVERLAY, BubbleSetup.current(skipped))

        // Progress counts every finished step, not only those before the current one.
        assertEquals(1, BubbleSetup.progress(start.copy(overlay = true)))
        val drawn = skipped.copy(overlay = true)
        assertEquals(SetupStep.ACCESSIBILITY, BubbleSetup.current(drawn))
        assertEquals(GuidedPermission.RESTRICTED_SETTINGS, BubbleSetup.permission(SetupStep.ACCESSIBILITY, drawn.copy(restricted = true)))
        // Declining access ends the step; without writing into fields there is no such step.
        assertEquals(SetupStep.PRACTICE, BubbleSetup.current(drawn.copy(accessDeclined = true)))
        assertEquals(listOf(SetupStep.MICROPHONE, SetupStep.OVERLAY, SetupStep.PRACTICE), BubbleSetup.steps(drawn.copy(autoWrite = false)))
        assertFalse(BubbleSetup.done(SetupStep.ACCESSIBILITY, drawn.copy(accessibility = true)))
        val done = drawn.copy(accessConsent = true, accessibility = true, practiced = true)
        assertNull(BubbleSetup.current(done))
        assertFalse(BubbleSetup.noticeVisible(done, dismissed = false))
        assertTrue(BubbleSetup.noticeVisible(start, dismissed = false))
        assertFalse(BubbleSetup.noticeVisible(start, dismissed = true))
    }

    @Test
    fun aSettingsPageLeftWithoutAGrantIsMarkedUntilGranted() {
        val machine = PermissionMachine()
        machine.opened(GuidedPermission.OVERLAY)
        // Still away in Settings: nothing to say yet.
        assertFalse(machine.step(GuidedPermission.OVERLAY, granted = false).returnedWithoutGrant)
        machine.resumed()
        val back = machine.step(GuidedPermission.OVERLAY, granted = false, blocked = true)
        assertEquals(PermissionStep(GuidedPermission.OVERLAY, PermissionStatus.BLOCKED, returnedWithoutGrant = true), back)
        assertEquals(PermissionStatus.GRANTED, machine.step(GuidedPermission.OVERLAY, granted = true).status)
        assertFalse(machine.step(GuidedPermission.OVERLAY, granted = false).returnedWithoutGrant)
    }
}
