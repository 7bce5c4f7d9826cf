/*
 * Each test builds a fresh watch, feeds it page events through on with a time in milliseconds, and
 * reads the outcome through view at that time. The take methods claim a move: they answer true or
 * a value once, then false or null when asked again, as the repeated calls a second later show.
 * The companion's entryNotice is checked on its own, without a watch.
 */
package com.alrerix.android.meeting

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The watch turns what the page says into the room's stage, entry step and notices, and paces the
 * room's own entry moves; Meet and Zoom differ in the retry after a refusal and in who picks the
 * join choices.
 */
class MeetingWatchTest {

    // As the room builds them outside an account trial.
    private fun zoom() = watchOf(MeetingPlatform.ZOOM, micSwitch = false, cleanRetry = true, asksFirst = true)
    /**
     * Built exactly like zoom but for the platform, so any difference the tests see between the
     * two comes from the platform alone.
     */
    private fun meet() = watchOf(MeetingPlatform.MEET, micSwitch = false, cleanRetry = true, asksFirst = true)

    @Test
    fun anEntryGoesFromTheEntryPageThroughTheLobbyIntoTheCall() {
        val watch = zoom()
        // An entry page puts the watch at stage ENTRY with step OPEN before anything is pressed.
        watch.on(MeetingEvent.PageUi(entry = true), 1_000)
        assertEquals(MeetingStage.ENTRY, watch.view(1_000).stage)
        assertEquals(EntryStep.OPEN, watch.view(1_000).entryStep)

        // Zoom's join is pressed with the page's own choices, once per opening.
        assertTrue(watch.takeFirstJoin(1_000))
        // A second call a second later is refused because the watch is still on the same opening.
        assertFalse(watch.takeFirstJoin(2_000))
        watch.on(MeetingEvent.JoinPressed(true), 2_000)
        assertEquals(EntryStep.ASK, watch.view(2_000).entryStep)

        // Once the page shows the join was asked, the stage moves to LOBBY and the step to ADMIT
        // together.
        watch.on(MeetingEvent.PageUi(joinAsked = true), 3_000)
        assertEquals(MeetingStage.LOBBY, watch.view(3_000).stage)
        assertEquals(EntryStep.ADMIT, watch.view(3_000).entryStep)

        // Inside the call there is no entry step left, so entryStep reads null.
        watch.on(MeetingEvent.Screen("dentro"), 4_000)
        val inside = watch.view(4_000)
        assertEquals(MeetingStage.INSIDE, inside.stage)
        assertNull(inside.entryStep)

        // Ending through the page's own leave control sets leftByPage, which roomEnd reads when
        // choosing how the room ends.
        watch.on(MeetingEvent.LeaveTouched, 5_000)
        val ended = watch.view(5_000)
        assertEquals(MeetingStage.ENDED, ended.stage)
        assertTrue(ended.leftByPage)
    }

    @Test
    fun aRefusalFailsTheEntryAndOnlyMeetRetriesItOnItsOwnOnce() {
        val zoom = zoom()
        // A refusal fails the entry on Zoom too, but Zoom gets no clean retry even though the
        // watch was built with cleanRetry set.
        zoom.on(MeetingEvent.Screen("rechazo"), 1_000)
        val refused = zoom.view(1_000)
        assertEquals(listOf(RoomNotice.RECHAZO), refused.notices)
        assertEquals(EntryStep.FAILED, refused.entryStep)
        assertTrue(refused.entryRefused)
        assertFalse(zoom.takeCleanRetry())

        val meet = meet()
        meet.on(MeetingEvent.Screen("rechazo"), 1_000)
        // Meet grants the clean retry once; the next claim is refused.
        assertTrue(meet.takeCleanRetry())
        assertFalse(meet.takeCleanRetry())
        // The page opened again starts clean, shown as the room opening again.
        meet.on(MeetingEvent.Reopened, 6_000)
        val again = meet.view(6_000)
        assertTrue(again.notices.isEmpty())
        assertEquals(EntryAgain.ROOM, again.again)
        // The one retry is not restored by reopening: a second refusal after the reopen still gets
        // none.
        meet.on(MeetingEvent.Screen("rechazo"), 7_000)
        assertFalse(meet.takeCleanRetry())
    }

    @Test
    fun aReopenedPageAsksToJoinItsAudioAgain() {
        val watch = zoom()
        watch.on(MeetingEvent.Screen("dentro"), 1_000)
        watch.on(MeetingEvent.Track(Voice.OTHERS), 2_000)
        watch.on(MeetingEvent.Reopened, 3_000)
        watch.on(MeetingEvent.Screen("dentro"), 4_000)
        // Back inside after a reopen, a page asking to join audio sets the step AUDIO instead of
        // raising an AUDIO notice.
        watch.on(MeetingEvent.PageUi(joinAudio = true), 4_000)
        val view = watch.view(4_000)
        assertEquals(EntryStep.AUDIO, view.entryStep)
        assertFalse(RoomNotice.AUDIO in view.notices)
    }

    @Test
    fun aPageThatNeedsThePersonShowsItselfInsteadOfTheCover() {
        val watch = zoom()
        // Unlike a refusal, an account request leaves no entry step and no refusal flag; it only
        // asks the person to act.
        watch.on(MeetingEvent.Screen("pide_cuenta"), 1_000)
        val view = watch.view(1_000)
        assertEquals(listOf(RoomNotice.CUENTA), view.notices)
        assertNull(view.entryStep)
        assertEquals(EntryAgain.PERSON, view.again)
        assertFalse(view.entryRefused)
    }

    @Test
    fun meetJoinsWithTheChoicesThePageAskedFor() {
        val watch = meet()
        watch.on(MeetingEvent.PageUi(entry = true), 1_000)
        // On Meet nothing is pressed for the entry page itself, and takeJoin has nothing to give
        // until the page asks.
        assertFalse(watch.takeFirstJoin(1_000))
        assertNull(watch.takeJoin(1_000))
        watch.on(MeetingEvent.JoinAsked(guest = true, name = "Ana", muted = true, camera = false), 2_000)
        // The choices come from the JoinAsked event; the name it carried is kept apart in
        // askedName.
        val asked = watch.takeJoin(2_000)
        assertEquals(true, asked?.muted)
        assertEquals(false, asked?.camera)
        assertEquals("Ana", watch.askedName)
        assertNull(watch.takeJoin(3_000))
    }

    @Test
    fun pageWordsMapToEntryNotices() {
        // Words for waiting in the lobby or being inside map to no notice at all.
        assertEquals(RoomNotice.CUENTA, MeetingWatch.entryNotice("pide_cuenta"))
        assertEquals(RoomNotice.RECHAZO, MeetingWatch.entryNotice("rechazo"))
        assertEquals(RoomNotice.CODIGO_ENTRADA, MeetingWatch.entryNotice("codigo_invalido"))
        assertNull(MeetingWatch.entryNotice("sala_espera"))
        assertNull(MeetingWatch.entryNotice("dentro"))
    }

    @Test
    fun aDismissedNoticeStaysHiddenOnlyWhileThePageCallsForIt() {
        val watch = zoom()
        watch.on(MeetingEvent.Screen("captcha"), 1_000)
        watch.dismiss(RoomNotice.CAPTCHA)
        // Dismissing hides the notice at once, while the page still shows the captcha.
        assertTrue(watch.view(1_000).notices.isEmpty())
        watch.on(MeetingEvent.Screen("llena"), 2_000)
        watch.view(2_000)
        // After the page has shown another screen the dismissal no longer holds, so the captcha
        // returning shows its notice again.
        watch.on(MeetingEvent.Screen("captcha"), 3_000)
        assertEquals(listOf(RoomNotice.CAPTCHA), watch.view(3_000).notices)
    }
}
