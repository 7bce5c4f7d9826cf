package com.alrerix.android.ui

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The trial and credit figures the plan pages show, read from the server's answers. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class TrialAndCreditsRulesTest {

    private val day = 86_400_000L

    @Test
    fun trialDaysLeftRoundUpAndEndWithTheTrial() {
        val now = 1_000_000L
        assertEquals(1, TrialInfo(true, now + 1, false).daysLeft(now))
        assertEquals(1, TrialInfo(true, now + day, false).daysLeft(now))
        assertEquals(2, TrialInfo(true, now + day + 1, false).daysLeft(now))
        // An ended or inactive trial leaves no day, whatever its end says.
        assertEquals(0, TrialInfo(true, now, false).daysLeft(now))
        assertEquals(0, TrialInfo(true, now - day, false).daysLeft(now))
        assertEquals(0, TrialInfo(false, now + 5 * day, false).daysLeft(now))
    }

    @Test
    fun theTrialIsOnlyWhatTheServerSays() {
        val parsed = TrialInfo.parse(JSONObject().put("active", true).put("ends_at", 42L).put("end_notice_pending", true))
        assertEquals(TrialInfo(true, 42L, true), parsed)
        // Missing keys never grant a trial.
        assertEquals(TrialInfo(false, 0L, false), TrialInfo.parse(JSONObject()))
    }

    @Test
    fun aTrialStartAnswerWithoutAnEndIsRejected() {
        assertNull(TrialStart.parse(JSONObject().put("credits", 500)))
        val start = TrialStart.parse(JSONObject().put("ends_at", 99L).put("credits", 500).put("meeting_hours", 1.5))
        assertEquals(TrialStart(99L, 500L, 0.0, 1.5), start)
    }

    @Test
    fun creditsReadFreshnessPrefersFailureAndWaitsBeforeShowingUpdating() {
        val failed = CreditsFreshness.of(reading = true, failed = true, readAt = 0, now = 120_000)
        assertTrue(failed.failed)
        assertFalse(failed.updating)
        assertFalse(failed.current)
        // A read in flight shows as updating only once the last read is over a minute old.
        assertFalse(CreditsFreshness.of(reading = true, failed = false, readAt = 0, now = 60_000).updating)
        assertTrue(CreditsFreshness.of(reading = true, failed = false, readAt = 0, now = 60_001).updating)
        assertTrue(CreditsFreshness.of(reading = false, failed = false, readAt = 0, now = 999_999).current)
    }
}
