/*
 * Shows notice text on the surface the route picks, flagging it as an error when an exception is
 * given.
 */
package com.alrerix.android.overlay

import android.widget.Toast
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.NoticeRoute

internal fun CompanionRuntime.showNotice(route: NoticeRoute, text: String, error: Exception?) {
    // A toast drops the error flag and shows only the text.
    when (route) {
        NoticeRoute.App -> InAppNotices.show(text, error = error != null)
        NoticeRoute.Bubble -> bubbleNotice.value = BubbleNotice(text, error != null)
        NoticeRoute.System -> Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
