/*
 * Checks two separate paths. In one, MeetingEngines builds the engine that a platform's PageLayout
 * names, hosted by a real Robolectric Activity, with a listener that records each callback. In the
 * other, MeetingMessages.read turns the short-keyed JSON a page sends into an ordered list of
 * MeetingEvent values, with null as the second argument in every call.
 */
package com.alrerix.android.meeting

import android.app.Activity
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Meet runs in the web engine, reached by name, and Zoom in Android's WebView; the page's
 * messages become the room's events.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class MeetingEnginesTest {

    @Test
    fun meetIsOpenedInTheWebEngineFoundByName() {
        // MEET is built on GECKO, while ZOOM uses WEB.
        assertEquals(EngineKind.GECKO, PageLayout.of(MeetingPlatform.MEET).engine)
        assertEquals(EngineKind.WEB, PageLayout.of(MeetingPlatform.ZOOM).engine)
        assertTrue(MeetingEngines.available(EngineKind.GECKO))
        assertTrue(MeetingEngines.available(EngineKind.WEB))

        // A started Activity hosts the engine.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = mutableListOf<String>()
        // create returns a nullable engine, hence the !! below.
        val engine = MeetingEngines.create(
            activity,
            PageLayout.of(MeetingPlatform.MEET),
            object : MeetingEngine.Listener {
                override fun message(raw: String) { heard += raw }
                override fun gone() { heard += "gone" }
            },
        )
        assertTrue(engine is GeckoMeetingEngine)
        engine!!.open("https://meet.google.com/abc-defg-hij")
        engine.destroy()
        // Opening and destroying the engine under Robolectric delivers neither a message nor gone.
        assertTrue(heard.isEmpty())
    }

    @Test
    fun pageMessagesBecomeEvents() {
        // live, en and sil fill MicTracks, and btn 1 adds MicButton, in that order.
        val state = MeetingMessages.read("""{"k":"est","live":1,"en":1,"sil":0,"btn":1}""", null)
        assertEquals(
            listOf(
                MeetingEvent.MicTracks(live = 1, enabled = 1, silencedBySource = 0),
                MeetingEvent.MicButton(on = true),
            ),
            state,
        )
        // The unknown control NOPE is dropped, ent 1 sets entry, and href adds a Url event after
        // PageUi.
        val ui = MeetingMessages.read("""{"k":"ui","ctl":["MUTE","LEAVE","NOPE"],"ent":1,"href":"https://meet.google.com/x"}""", null)
        assertEquals(
            listOf(
                MeetingEvent.PageUi(controls = setOf(PageControl.MUTE, PageControl.LEAVE), entry = true),
                MeetingEvent.Url("https://meet.google.com/x"),
            ),
            ui,
        )
        // c passes through unchanged, g 1 sets guest, and jms becomes sinceAsk.
        assertEquals(
            listOf(MeetingEvent.Screen("rechazo", guest = true, sinceAsk = 2_500L)),
            MeetingMessages.read("""{"k":"pant","c":"rechazo","g":1,"jms":2500}""", null),
        )
        // Input that is not JSON gives an empty list rather than an exception.
        assertTrue(MeetingMessages.read("not json", null).isEmpty())
    }
}
