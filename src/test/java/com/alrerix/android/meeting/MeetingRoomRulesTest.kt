package com.alrerix.android.meeting

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * What BACK does in the room and how the room ends once the meeting page is gone.
 */
class MeetingRoomRulesTest {

    @Test
    fun backClosesWhatIsOpenBeforeLeavingTheCall() {
        // Out of the meeting, BACK keeps the audio whatever is open.
        assertEquals(RoomAct.SaveAudioOnly, roomBack(RoomStage.OUT, RoomSheet.MORE, PageControl.CHAT, true))
        // A sheet closes first, then a panel.
        assertEquals(RoomAct.CloseSheet, roomBack(RoomStage.INSIDE, RoomSheet.MORE, PageControl.CHAT, true))
        assertEquals(RoomAct.Panel(null), roomBack(RoomStage.INSIDE, RoomSheet.NONE, PageControl.CHAT, true))
        // In a call, BACK asks how to leave: finish while recording, confirm once not recording.
        assertEquals(RoomAct.Open(RoomSheet.FINISH), roomBack(RoomStage.INSIDE, RoomSheet.NONE, null, true))
        assertEquals(RoomAct.Open(RoomSheet.CONFIRM_LEAVE), roomBack(RoomStage.NOT_RECORDING, RoomSheet.NONE, null, false))
        // Before the call, a recording keeps the room in its small window; without one it closes.
        assertEquals(RoomAct.Minimize, roomBack(RoomStage.LOBBY, RoomSheet.NONE, null, true))
        assertEquals(RoomAct.Close, roomBack(RoomStage.ENTRY, RoomSheet.NONE, null, false))
    }

    @Test
    fun notesSavedBeforeASpaceWasTypedAreNotKeptAgain() {
        assertNull(RecentsReentry.orphanNotes(carried = false, notes = "hi ", saved = "hi"))
        assertNull(RecentsReentry.orphanNotes(carried = false, notes = "hi ", saved = "hi "))
    }

    @Test
    fun theRoomEndsBySavingClosingOrAsking() {
        val left = MeetingView(MeetingStage.ENDED, leftByPage = true)
        assertEquals(RoomEnd.Save(false), roomEnd(left, recording = true, wasInside = true, siguesAsked = false, outOfSight = false))
        assertEquals(RoomEnd.Close(true), roomEnd(left, recording = false, wasInside = true, siguesAsked = false, outOfSight = false))

        val ended = MeetingView(MeetingStage.ENDED)
        // Never in and nothing recorded: nothing to keep.
        assertEquals(RoomEnd.Close(false), roomEnd(ended, recording = false, wasInside = false, siguesAsked = false, outOfSight = false))
        assertEquals(RoomEnd.Save(false), roomEnd(ended, recording = true, wasInside = true, siguesAsked = true, outOfSight = false))
        assertEquals(RoomEnd.Save(true), roomEnd(ended, recording = true, wasInside = true, siguesAsked = false, outOfSight = true))

        val expelled = MeetingView(MeetingStage.ENDED, endReason = RoomNotice.EXPULSADO)
        assertEquals(RoomEnd.Ask(RoomNotice.EXPULSADO), roomEnd(expelled, recording = true, wasInside = true, siguesAsked = true, outOfSight = false))
    }

    @Test
    fun theLobbyWaitCountsOnlyWhileWaiting() {
        assertEquals(1_000L, waitingSince(1_000L, MeetingStage.LOBBY))
        assertEquals(1_000L, waitingSince(1_000L, MeetingStage.ENTRY, EntryStep.ADMIT))
        assertEquals(-1L, waitingSince(1_000L, MeetingStage.INSIDE))
        assertEquals(-1L, waitingSince(-1L, MeetingStage.LOBBY))
    }
}
