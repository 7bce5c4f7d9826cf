/*
 * Watches the shared meeting app request and passes each new one to a caller's handler from a
 * composable.
 */
package com.alrerix.android.meeting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** Hands each pending meeting app request to [handle] and marks it handled once [handle] accepts it. */
@Composable
fun MeetingAppRequests(handle: (VirtualMeeting.AppAsk) -> Boolean) {
    val pending by VirtualMeeting.appRequest.collectAsState()
    // The effect reruns only when the pending request changes, so an ask that the handler refuses
    // stays pending until the state moves on.
    LaunchedEffect(pending) {
        val ask = pending ?: return@LaunchedEffect
        if (handle(ask)) VirtualMeeting.appHandled(ask)
    }
}
