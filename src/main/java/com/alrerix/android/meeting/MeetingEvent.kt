/*
 * Defines every event a meeting can report, covering page, microphone, network and user actions,
 * as data classes or payload-free data objects under one sealed interface. Because the interface
 * is sealed, a `when` over MeetingEvent can be exhaustive, so adding a case forces such
 * expressions to handle it. Data classes compare by value, so two events with equal fields are
 * equal.
 */
package com.alrerix.android.meeting

sealed interface MeetingEvent {
    data class Track(val voice: Voice) : MeetingEvent
    data class PhoneCall(val active: Boolean) : MeetingEvent
    data class SystemMic(val taken: Boolean) : MeetingEvent
    /**
     * Only live, enabled and silencedBySource are required. The later counts default to -1, and
     * detail and sends default to null, so an omitted value stays distinct from a real zero or
     * false.
     */
    data class MicTracks(
        val live: Int,
        val enabled: Int,
        val silencedBySource: Int,
        val sending: Int = -1,
        val detail: String? = null,
        val emptySenders: Int = -1,
        val otherSenders: Int = -1,
        val sends: Boolean? = null,
    ) : MeetingEvent
    data class Network(val online: Boolean) : MeetingEvent
    /**
     * When no id is given it is 0.
     */
    data class Peer(val state: String, val id: Int = 0) : MeetingEvent
    data class OthersSpeaking(val speaking: Boolean) : MeetingEvent
    data class MicPermission(val granted: Boolean) : MeetingEvent
    // One live level sample.
    data class Level(val voice: Voice, val db: Float) : MeetingEvent
    data class Unmuted(val result: Unmute) : MeetingEvent
    data object ShareAsked : MeetingEvent
    data object MicTouched : MeetingEvent
    data object AccountPage : MeetingEvent
    data object LeaveTouched : MeetingEvent
    data object Reopened : MeetingEvent
    data class ExternalLink(val url: String) : MeetingEvent
    data class Url(val href: String) : MeetingEvent
    /**
     * sinceAsk is -1 unless the sender supplies it, which keeps "not given" apart from any real
     * elapsed count.
     */
    data class Screen(
        val code: String,
        val guest: Boolean = false,
        val sinceAsk: Long = -1L,
    ) : MeetingEvent
    /**
     * Only guest must be known; name, muted and camera may be null.
     */
    data class JoinAsked(
        val guest: Boolean,
        val name: String?,
        val muted: Boolean?,
        val camera: Boolean?,
    ) : MeetingEvent
    /**
     * why defaults to null, so a success can be sent without a reason.
     */
    data class JoinPressed(val ok: Boolean, val why: String? = null) : MeetingEvent
    data class NameWritten(val ok: Boolean, val why: String? = null) : MeetingEvent
    data class TapResult(val control: PageControl, val ok: Boolean) : MeetingEvent
    data object Retried : MeetingEvent
    data class InSight(val seen: Boolean) : MeetingEvent
    data object EngineGone : MeetingEvent
    /**
     * on has no default, so every sender must state it, even as null.
     */
    data class MicButton(
        val on: Boolean?,
        val which: String? = null,
        val says: String? = null,
        val barShown: Boolean? = null,
    ) : MeetingEvent
    // What the page is showing.
    data class PageUi(
        val muted: Boolean? = null,
        val camera: Boolean? = null,
        val unread: Int = 0,
        val host: Boolean = false,
        val admit: String? = null,
        val panel: PageControl? = null,
        val controls: Set<PageControl> = emptySet(),
        val joinAudio: Boolean = false,
        val connecting: Boolean = false,
        val recording: Boolean = false,
        val number: String? = null,
        val passcode: String? = null,
        val listenOnly: Boolean = false,
        val entry: Boolean = false,
        val drawn: Boolean = false,
        val hostMuted: Boolean = false,
        // null = the page says nothing.
        val why: String? = null,
        // What the join button says.
        val joinLabel: String? = null,
        val originalBar: Boolean? = null,
        val joinAsked: Boolean = false,
        val step: String? = null,
    ) : MeetingEvent
}
