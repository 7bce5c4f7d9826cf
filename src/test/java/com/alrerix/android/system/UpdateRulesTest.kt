/*
 * Checks the pure decision functions behind app updates with fixed inputs: when an update is
 * required, when the gate blocks, which notice shows, how an install is timed, and how often
 * notices and manifest reads repeat. Every function takes the current time as an argument, so no
 * case waits on a real clock. The release helper builds an ApkRelease in which only version, code
 * and the optional since value change between cases.
 */
package com.alrerix.android.system

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the update gate and the direct update rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class UpdateRulesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Passing since also fills the last two constructor arguments; without it all three stay null.
     */
    private fun release(version: String, code: Int, since: String? = null) =
        ApkRelease(version, code, "https://x/android/a.apk", "0".repeat(64), null, since, since?.let { "es" }, since?.let { "en" })

    @Test
    fun anUpdateIsRequiredOnlyWhenNewerAndBelowTheMinimumOrOverdue() {
        // With no release known, nothing can be required, whatever the minimum.
        assertFalse(ApkUpdate.required(null, 229, "0.364.0", "9.0"))
        // Code and version must both be newer.
        assertFalse(ApkUpdate.required(release("0.364.0", 230), 229, "0.364.0", "9.0"))
        // The version is newer but the code equals the installed 229, so the release does not
        // count as newer.
        assertFalse(ApkUpdate.required(release("0.365.0", 229), 229, "0.364.0", "9.0"))
        // The installed 0.364.0 sits below the minimum 0.365 and the release is newer on both
        // counts, so the update is required.
        assertTrue(ApkUpdate.required(release("0.365.0", 230), 229, "0.364.0", "0.365"))
        // The minimum 0.364 equals the installed 0.364.0 (missing parts count as zero), so the
        // installed build is not below it.
        assertFalse(ApkUpdate.required(release("0.365.0", 230), 229, "0.364.0", "0.364"))
        // No minimum at all, but an overdue release forces the update anyway.
        assertTrue(ApkUpdate.required(release("0.365.0", 230), 229, "0.364.0", null, overdue = true))
        // An empty minimum (explicit null) never forces.
        assertFalse(ApkUpdate.required(release("0.365.0", 230), 229, "0.364.0", ""))

        // Versions compare numerically, missing parts as zero.
        assertTrue(AppMinimum.compare("0.10", "0.9") > 0)
        assertEquals(0, AppMinimum.compare("0.364", "0.364.0"))
        // Spaces around the version are trimmed.
        assertEquals("1.2.3", AppMinimum.parse("""{"minimum":" 1.2.3 "}"""))
        // A JSON null gives an empty string, while a malformed version or a missing key gives
        // null, so these are two separate outcomes.
        assertEquals("", AppMinimum.parse("""{"minimum":null}"""))
        assertNull(AppMinimum.parse("""{"minimum":"1.2-beta"}"""))
        assertNull(AppMinimum.parse("""{}"""))
    }

    @Test
    fun recordingHoldsOffTheGateAndEveryNotice() {
        // The gate blocks only for a mandatory update while nothing is recording.
        assertTrue(ApkUpdate.blocks(mandatory = true, recording = false))
        assertFalse(ApkUpdate.blocks(mandatory = true, recording = true))
        assertFalse(ApkUpdate.blocks(mandatory = false, recording = false))
        // Recording hides even an important notice.
        assertEquals(UpdateNotice.None, ApkUpdate.visible(UpdateNotice.Important, recording = true))
        assertEquals(UpdateNotice.Inline, ApkUpdate.visible(UpdateNotice.Inline, recording = false))
        // Installing waits for live work; silent installs go now only when required or away.
        assertEquals(UpdateMoment.Install.Wait, UpdateMoment.plan(silent = true, required = true, inFront = true, busy = true))
        // A required silent install with nothing busy goes ahead even while the app is in front.
        assertEquals(UpdateMoment.Install.Now, UpdateMoment.plan(silent = true, required = true, inFront = true, busy = false))
        // A silent install that is not required waits until the app is away.
        assertEquals(UpdateMoment.Install.WhenAway, UpdateMoment.plan(silent = true, required = false, inFront = true, busy = false))
        // A non-silent install always asks for a tap.
        assertEquals(UpdateMoment.Install.AskTap, UpdateMoment.plan(silent = false, required = true, inFront = false, busy = false))
    }

    @Test
    fun noticesAndChecksKeepTheirPace() {
        // Day 100, so every subtraction below stays positive.
        val now = 100 * day
        val next = release("0.365.0", 230)
        // The installed code already equals the release's 230, so there is nothing to announce.
        assertEquals(UpdateNotice.None, ApkUpdate.decide(next, 230, "0.364.0", null, now))
        assertEquals(UpdateNotice.Inline, ApkUpdate.decide(next, 229, "0.364.0", null, now))
        // Once shown, again after a day; after a second showing, after three days.
        assertEquals(UpdateNotice.None, ApkUpdate.decide(next, 229, "0.364.0", UpdateRecord("0.365.0", now - day + 1, 1), now))
        assertEquals(UpdateNotice.Inline, ApkUpdate.decide(next, 229, "0.364.0", UpdateRecord("0.365.0", now - day, 1), now))
        // After two showings the wait is three days, so two days is not enough.
        assertEquals(UpdateNotice.None, ApkUpdate.decide(next, 229, "0.364.0", UpdateRecord("0.365.0", now - 2 * day, 2), now))
        // An important release ignores the pace, only a snooze for it holds it back.
        val important = release("0.365.0", 230, since = "0.365")
        // Shown five times, the last time just now, yet still shown, because it is important.
        assertEquals(UpdateNotice.Important, ApkUpdate.decide(important, 229, "0.364.0", UpdateRecord("0.365.0", now, 5), now))
        // A snooze running until one millisecond past now holds it back.
        assertEquals(UpdateNotice.None, ApkUpdate.decide(important, 229, "0.364.0", UpdateRecord("0.365.0", now, 5, now + 1), now))

        // The manifest is read at most every four hours, an hour after a failure.
        assertTrue(ApkUpdate.shouldFetch(0, now))
        // Three hours since the last read is under the four-hour pace; four hours is enough.
        assertFalse(ApkUpdate.shouldFetch(now - 3 * 60 * 60 * 1000L, now))
        assertTrue(ApkUpdate.shouldFetch(now - 4 * 60 * 60 * 1000L, now))
        // A failure one millisecond ago holds off the read, even though the last success is at
        // time 0.
        assertFalse(ApkUpdate.shouldFetch(0, now, failedAt = now - 1))

        // Overdue needs a known release time and an age of at least seven days; one millisecond
        // less is not overdue.
        assertFalse(UpdateMoment.overdue(null, now))
        assertTrue(UpdateMoment.overdue(now - 7 * day, now))
        assertFalse(UpdateMoment.overdue(now - 7 * day + 1, now))
        // After one "later", the notice stays hidden for less than a day. After two, it is still
        // hidden at exactly a day.
        assertTrue(UpdateMoment.laterHides(now - day + 1, 1, now))
        assertFalse(UpdateMoment.laterHides(now - day, 1, now))
        assertTrue(UpdateMoment.laterHides(now - day, 2, now))
    }
}
