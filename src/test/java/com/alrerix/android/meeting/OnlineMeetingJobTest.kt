/*
 * The last Meet meeting chosen in the meeting start sheet opens the meeting room in the web engine; once
 * the page says the person is inside, the room starts recording the page's audio through the
 * capture service into the note it was opened for.
 */
package com.alrerix.android.meeting

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.signIn
import com.alrerix.android.capture.until
import com.alrerix.android.ui.CapturePage
import com.alrerix.android.ui.CaptureViewState
import com.alrerix.android.ui.meetingStep
import com.alrerix.android.ui.openMeetingFrom
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class OnlineMeetingJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Lets the room's clock run, 100 ms at a time, until [ready] holds. */
    private fun running(what: String, ready: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (ready()) return
            Thread.sleep(10)
        }
        fail("never $what")
    }

    @Test
    fun aMeetLinkOpensTheRoomWhichRecordsThePageOnceInside() {
        // The room's entry steps pulse for ever: frames are drawn only as the clock moves.
        ShadowChoreographer.setPaused(true)
        signIn(app, "online-meeting")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // The start sheet: a virtual meeting, then "Back to your last meeting" (the link field's
        // reading rests on patterns this build keeps blank).
        LastMeeting.save(app, LastMeeting.Saved("https://meet.google.com/abc-defg-hij", null, "note-7", null, System.currentTimeMillis()))
        val state = CaptureViewState()
        meetingStep(state, "meeting-kind", "virtual", null)
        assertEquals(CapturePage.MeetingLink, state.page)
        state.meetingFromLast = true
        assertTrue(openMeetingFrom(app, state, here = false, recording = false, callInProgress = false) { link, note, language ->
            MeetingRoomActivity.open(app, link, note, language, "Ana")
        })
        assertEquals(CapturePage.Meeting, state.page)

        val controller = Robolectric.buildActivity(MeetingRoomActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val room = controller.get()
        assertTrue(VirtualMeeting.open)
        assertEquals("https://meet.google.com/abc-defg-hij", VirtualMeeting.link?.url)
        // The page script tells the room it is inside the meeting.
        val page = MeetingRoomActivity::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(room) as MeetingEngine.Listener
        page.message("""{"k":"pant","c":"dentro"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val start = shadowOf(app).nextStartedService
        assertEquals(CaptureService.ACTION_START, start.action)
        assertTrue(start.getBooleanExtra(CaptureService.EXTRA_PAGE, false))

        val service = Robolectric.buildService(CaptureService::class.java, start).create().startCommand(0, 1)
        // The room waits for the take only so long on its clock, so the take starts before the clock moves on.
        until("started the take") { CaptureService.state.value.sessionId != null }
        running("recorded the page") { (CaptureService.state.value.level?.samples ?: 0L) >= 16_000L }
        val id = CaptureService.state.value.sessionId!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(id, LastMeeting.read(app)?.sessionId)
        service.withIntent(android.content.Intent(app, CaptureService::class.java).setAction(CaptureService.ACTION_STOP)).startCommand(0, 2)
        running("sealed the recording") { CaptureService.state.value.sessionId == null }
        val session = CaptureRuntime.get(app).store.get(id)
        assertEquals(CaptureKind.MEETING, session.kind)
        assertEquals("note-7", session.destination.noteId)
        assertTrue(session.state != CaptureState.RECORDING && session.chunks.sumOf { it.level?.samples ?: 0L } > 0L)
        room.finish()
        // The room's meeting is process-wide state: it closes only as the room goes, so no later test sees a meeting on.
        controller.pause().stop().destroy()
    }
}
