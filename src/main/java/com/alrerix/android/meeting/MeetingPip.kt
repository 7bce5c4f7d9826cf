/*
 * Builds the picture-in-picture window of the meeting room: a call-shaped window titled with the
 * meeting and what is being recorded, with one action that brings the finish question back to the
 * room. The window enters on its own when the person leaves the app only while the call view is
 * there to show.
 */
package com.alrerix.android.meeting

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import com.alrerix.android.R
import com.alrerix.android.flows.tr

/** The meeting room's small window. */
object MeetingPip {

    /** The room reads this extra in roomAsk. */
    private const val EXTRA_ASK = "meeting_room_ask"

    private val SHAPE = Rational(16, 9)

    /** The window's parameters for [live]; [video] says the call view is there to show. */
    fun params(activity: Activity, live: MeetingLive, video: Boolean): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder().setAspectRatio(SHAPE)
        if (live.recording && !live.recordingEnded) {
            val finish = PendingIntent.getActivity(
                activity,
                8,
                Intent(activity, MeetingRoomActivity::class.java)
                    .putExtra(EXTRA_ASK, MeetingAsk.ASK_FINISH.name)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val label = tr("Terminar", "Finish")
            builder.setActions(
                listOf(RemoteAction(Icon.createWithResource(activity, R.drawable.brand_symbol), label, label, finish)),
            )
        } else {
            builder.setActions(emptyList())
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(video)
            builder.setSeamlessResizeEnabled(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.setTitle(if (live.platform == MeetingPlatform.MEET) "Meet" else "Zoom")
            builder.setSubtitle(meetingTruth(live))
        }
        return builder.build()
    }
}
