/*
 * Builds the meeting notification for the active recorder's session and also pushes elapsed time,
 * level, free space and pause state into CaptureService's shared state. Elapsed time adds the
 * samples of non-WRITING chunks to the live level's samples. Free space is recomputed at most once
 * per elapsed second. When the session is missing, only a saved message is returned. When page is
 * false, only a plain status text is returned.
 */
package com.alrerix.android.capture

import com.alrerix.android.R
import com.alrerix.android.capture.CaptureService.MeetingNotice
import com.alrerix.android.meeting.MeetingLive
import com.alrerix.android.meeting.VirtualMeeting
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.update

internal class MeetingNoticeBuilder(
    private val service: CaptureService,
    private val active: CaptureRecorder,
    private var spaceSecond: Long,
    private var space: Long?,
    private val runtime: CaptureRuntime,
    private val bytesPerMinute: Long,
    private val recorded: AtomicLong,
    private val page: Boolean,
) {
    suspend operator fun invoke(sessions: List<CaptureSession>, level: AudioLevel?, live: MeetingLive): MeetingNotice {
        val session = sessions.firstOrNull { it.id == active.sessionId }
            ?: return MeetingNotice(title = null, text = service.getString(R.string.capture_saved))
        // Samples recorded at 16 kHz, converted to milliseconds
        val elapsed =
            (session.chunks.filterNot { it.state == ChunkState.WRITING }.sumOf { it.level?.samples ?: 0L } +
                (level?.samples ?: 0L)) * 1000 / 16_000
        // Example: 320,000 samples from finished chunks plus 16,000 live samples gives 336,000 ×
        // 1000 / 16,000 = 21,000 ms, so second is 21.
        val second = elapsed / 1_000
        if (second != spaceSecond) {
            // usableSpace divided by bytesPerMinute gives the recording minutes left; any failure
            // leaves space null.
            spaceSecond = second; space = try { runtime.store.root.usableSpace / bytesPerMinute } catch (e: Exception) { null }
        }
        val user = session.state == CaptureState.PAUSED && session.pauseReason == PauseReason.USER
        val stopped = session.pauseReason.takeIf { session.state == CaptureState.PAUSED && it != PauseReason.USER }
        // The state is copied only when a shown field changed for the active session, so repeated
        // identical ticks keep the same state object.
        CaptureService.mutableState.update {
            if (it.sessionId == active.sessionId && (it.elapsed / 1_000 != second ||
                it.level?.isLow != level?.isLow || it.spaceMinutes != space ||
                it.paused != user || it.stoppedBy != stopped)
            ) {
                it.copy(
                    elapsed = elapsed, level = level, paused = user,
                    spaceMinutes = space, stoppedBy = stopped,
                )
            } else it
        }
        service.pauseChanged(session.id, session.kind, session.pauseReason, session.state)
        // elapsed goes into the title only when the session is not recording; while it is
        // recording, showElapsed is set instead.
        val meeting = session.state == CaptureState.RECORDING
        recorded.set(elapsed)
        return if (page) MeetingNotice(
            title = CaptureService.meetingTitle(live.platform ?: VirtualMeeting.link?.platform, elapsed.takeUnless { meeting }),
            text = if (live.open) service.meetingLine(live.copy(paused = live.paused || user)) else CaptureMessages.status(service, session, level, CaptureService.mutableState.value.resumesAlone),
            micMuted = live.micMuted, userPaused = user, showElapsed = meeting,
        ) else MeetingNotice(title = null, text = CaptureMessages.status(service, session, level, CaptureService.mutableState.value.resumesAlone))
    }
}
