package com.alrerix.android.meeting

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * A Meet address is joined on Meet's own host over https, however it was pasted; text that is no
 * web address of a meeting gives nothing to join.
 */
class MeetingLinkTest {

    private val code = "https://meet.google.com/abc-defg-hij"

    @Test
    fun meetAddressesAreNormalizedToHttpsOnMeetsHost() {
        assertEquals(MeetingLink(MeetingPlatform.MEET, code), MeetingLink.parse(code))
        assertEquals(MeetingLink(MeetingPlatform.MEET, code), MeetingLink.parse("http://meet.google.com/abc-defg-hij"))
        assertEquals(MeetingLink(MeetingPlatform.MEET, code), MeetingLink.parse("meet.google.com/abc-defg-hij"))
        // A link inside an invitation's text is found, and its query goes with it.
        assertEquals(
            MeetingLink(MeetingPlatform.MEET, "$code?authuser=1"),
            MeetingLink.parse("Join here: https://meet.google.com/abc-defg-hij?authuser=1"),
        )
    }

    @Test
    fun textThatIsNoWebAddressGivesNothing() {
        assertNull(MeetingLink.parse(null))
        assertNull(MeetingLink.parse("   "))
        assertNull(MeetingLink.parse("see you at noon"))
        assertNull(MeetingLink.parse("ftp://meet.google.com/abc-defg-hij"))
    }
}
