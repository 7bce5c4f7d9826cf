/*
 * Unit checks of JobFilter.matches, ActivityJob.actions and ActivityState.run, run under
 * Robolectric on SDK 35 with a plain Application. The job helper builds an ActivityJob with id "j"
 * whose defaults are a running transcription dated now, with an origin note. Each case then
 * changes only the field it tests.
 */
package com.alrerix.android.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The activity ledger's filters and job actions: which jobs a filter keeps, which actions a
 * job offers in each state, and which actions wait for a confirmation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ActivityJobFilterTest {
    /**
     * Ten days in milliseconds, so the week-old jobs below still have positive times.
     */
    private val now = 10 * 86_400_000L

    private fun job(
        kind: JobKind = JobKind.TRANSCRIBE,
        state: JobState = JobState.RUNNING,
        at: Long = now,
        name: String = "Meeting",
        origin: String = "",
        folder: String = "",
        error: String? = null,
        originId: String? = "n1",
    ) = ActivityJob("j", kind, name, state, at, origin = origin, originId = originId, folder = folder, error = error, play = false)

    @Test
    fun filterKeepsJobsPassingEveryActiveRule() {
        assertTrue(JobFilter().matches(job(), now))
        // A translation counts as the READING type; an assistant job does not.
        assertTrue(JobFilter(types = setOf(JobType.READING)).matches(job(kind = JobKind.TRANSLATE), now))
        assertFalse(JobFilter(types = setOf(JobType.READING)).matches(job(kind = JobKind.ASSISTANT), now))
        // Running also admits queued jobs, but not the other way round.
        assertTrue(JobFilter(states = setOf(JobState.RUNNING)).matches(job(state = JobState.QUEUED), now))
        assertFalse(JobFilter(states = setOf(JobState.QUEUED)).matches(job(state = JobState.RUNNING), now))
        // The week bound is inclusive: exactly seven days old still matches, and one millisecond
        // older does not.
        assertTrue(JobFilter(period = JobPeriod.WEEK).matches(job(at = now - 7 * 86_400_000L), now))
        assertFalse(JobFilter(period = JobPeriod.WEEK).matches(job(at = now - 7 * 86_400_000L - 1), now))
        // The query is trimmed and matched without regard to case, against the folder here and
        // against the origin text below.
        assertTrue(JobFilter(query = " inbox ").matches(job(folder = "Inbox"), now))
        assertTrue(JobFilter(query = "youtube").matches(job(origin = "YouTube link"), now))
        // The query matches, but every active rule must pass, and the running job fails the DONE
        // state rule.
        assertFalse(JobFilter(query = "inbox", states = setOf(JobState.DONE)).matches(job(folder = "Inbox"), now))
    }

    @Test
    fun actionsFollowTheJobsStateAndFailure() {
        // A running transcription can be cancelled or opened.
        assertEquals(listOf(JobAction.CANCEL, JobAction.OPEN), job().actions)
        // Document jobs cannot be cancelled in flight.
        assertEquals(listOf(JobAction.OPEN), job(kind = JobKind.DOCUMENT).actions)
        // Missing credits offer plans instead of a retry.
        assertEquals(
            listOf(JobAction.PLANS, JobAction.COPY_ERROR, JobAction.OPEN, JobAction.REMOVE),
            job(state = JobState.FAILED, error = NO_CREDITS).actions,
        )
        // A failure other than missing credits offers a retry.
        assertTrue(JobAction.RETRY in job(state = JobState.FAILED, error = "offline").actions)
        // Nothing behind the job: no OPEN.
        assertEquals(listOf(JobAction.REMOVE), job(state = JobState.CANCELLED, originId = null).actions)
        // A finished assistant job can be repeated.
        assertEquals(listOf(JobAction.REPEAT, JobAction.OPEN, JobAction.REMOVE), job(kind = JobKind.ASSISTANT, state = JobState.DONE).actions)
    }

    @Test
    fun repeatAndFinishWaitForConfirmationOverTheOpenSheet() {
        val sent = mutableListOf<JobAction>()
        // Records each action passed to the job callback, so the test can see what went through
        // without confirmation.
        val actions = ActivityActions(job = { _, action -> sent += action })
        val state = ActivityState().apply { sheet = ActivitySheet.Detail }
        // REPEAT is held: nothing is sent, the pending pair is stored in confirm, and the Confirm
        // sheet opens with Detail kept in under.
        state.run(job(), JobAction.REPEAT, actions)
        assertTrue(sent.isEmpty())
        assertEquals("j" to JobAction.REPEAT, state.confirm)
        assertEquals(ActivitySheet.Confirm, state.sheet)
        assertEquals(ActivitySheet.Detail, state.under)
        // CANCEL needs no confirmation and is sent at once.
        state.run(job(), JobAction.CANCEL, actions)
        assertEquals(listOf(JobAction.CANCEL), sent)
        // A fresh state starts with no pending confirmation.
        assertNull(ActivityState().confirm)
    }
}
