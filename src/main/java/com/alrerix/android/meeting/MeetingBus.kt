/*
 * Holds the running meeting's shared state as process-wide flows: publishers replace the whole
 * live state or live text, and collectors of state and liveText always see the latest value.
 * Requests travel separately through a shared flow with no replay, so only collectors already
 * listening when ask is called receive them.
 */
package com.alrerix.android.meeting

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared state of the running meeting: its live state, its live text and the
 * requests sent to whoever listens.
 */
object MeetingBus {
    private val live = MutableStateFlow(MeetingLive())
    val state: StateFlow<MeetingLive> = live.asStateFlow()

    private val text = MutableStateFlow(MeetingTextNow())
    val liveText: StateFlow<MeetingTextNow> = text.asStateFlow()

    private val asks = MutableSharedFlow<MeetingAsk>(extraBufferCapacity = 8)
    val requests: SharedFlow<MeetingAsk> = asks.asSharedFlow()

    fun publish(next: MeetingLive) { live.value = next }
    fun publishText(next: MeetingTextNow) { text.value = next }

    /** Only emitted here; a request is dropped when the buffer is full. */
    fun ask(what: MeetingAsk) {
        asks.tryEmit(what)
    }
}
