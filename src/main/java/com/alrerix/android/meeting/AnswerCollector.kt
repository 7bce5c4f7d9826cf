package com.alrerix.android.meeting

import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted ask to MeetingRoomActivity::answer.
internal class AnswerCollector(private val activity: MeetingRoomActivity) : FlowCollector<MeetingAsk> {
    /** Collects the value emitted by the upstream. */
    override suspend fun emit(value: MeetingAsk) = activity.answer(value)
}
