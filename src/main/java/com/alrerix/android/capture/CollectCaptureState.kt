/*
 * Turns three inputs into the capture notification: the session store's sessions, the audio levels
 * and the meeting bus state. captureStateCombiner merges them into a notification model, and it
 * shares the space refs, byte rate and recorded counter with this code. Each new model is posted
 * under one fixed id.
 */
package com.alrerix.android.capture

import com.alrerix.android.meeting.MeetingBus
import com.alrerix.android.meeting.MeetingLive
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/** Publishes the capture notification from the session store, the audio levels and the meeting state. */
internal suspend fun collectCaptureState(
    runtime: CaptureRuntime,
    levels: Flow<AudioLevel?>,
    service: CaptureService,
    recorder: CaptureRecorder,
    spaceSecond: Ref.LongRef,
    space: Ref.ObjectRef<Long>,
    bytesPerMinute: Long,
    recorded: AtomicLong,
    page: Boolean,
) {
    // combine waits until all three flows have emitted once, then rebuilds the model whenever any
    // of them changes. distinctUntilChanged skips a post when the model equals the previous one.
    combine(
        runtime.store.sessions,
        levels,
        MeetingBus.state,
        captureStateCombiner(
            service, recorder, spaceSecond, space, runtime,
            bytesPerMinute, recorded, page,
        ),
    )
        .distinctUntilChanged()
        .collect { n ->
            service.notifications().notify(
                606,
                n.title
                    ?.let {
                        // A model with a title gets the meeting notification, and one without gets
                        // the plain text notification. The start time is computed when the
                        // notification is posted, from the running flag and the byte count at that
                        // moment.
                        service.meetingNotification(
                            n.title,
                            n.text,
                            n.micMuted,
                            n.userPaused,
                            since = CaptureService.recordingSince(
                                running = n.showElapsed,
                                bytes = recorded.get(),
                            ),
                        )
                    }
                    ?: service.notification(n.text),
            )
        }
}

/**
 * Builds the notification model for each combination of sessions, level and meeting state. One
 * MeetingNoticeBuilder serves the whole collection, starting from the shared space values.
 */
internal fun captureStateCombiner(
    service: CaptureService,
    recorder: CaptureRecorder,
    spaceSecond: Ref.LongRef,
    space: Ref.ObjectRef<Long>,
    runtime: CaptureRuntime,
    bytesPerMinute: Long,
    recorded: AtomicLong,
    page: Boolean,
): suspend (List<CaptureSession>, AudioLevel?, MeetingLive) -> CaptureService.MeetingNotice =
    MeetingNoticeBuilder(service, recorder, spaceSecond.element, space.element, runtime, bytesPerMinute, recorded, page)::invoke
