/*
 * Holds meeting-wide state that other threads read, plus two request channels. In each channel a
 * request sets a StateFlow, and handling clears it only if it still holds that same value.
 */
package com.alrerix.android.meeting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared state of a meeting joined by link, and the requests it makes of the app.
 */
object VirtualMeeting {
    /**
     * Volatile so writes on one thread are seen by readers on others.
     */
    @Volatile
    var link: MeetingLink? = null
        internal set

    /**
     * Compose state, so readers in composition recompose when it changes.
     */
    var open by mutableStateOf(false)
        internal set

    @Volatile
    var noteToOpen: String? = null

    @Volatile
    var resumeWhenInside = false

    /** Session the app is asked to finish; cleared once handled. */
    private val finishing = MutableStateFlow<String?>(null)
    val finishRequest = finishing.asStateFlow()

    fun requestFinish(sessionId: String) { finishing.value = sessionId }
    /**
     * compareAndSet clears only a matching id, so a newer request made meanwhile is not lost.
     */
    fun finishHandled(sessionId: String) { finishing.compareAndSet(sessionId, null) }

    /**
     * What the meeting asks the app to open.
     */
    enum class AppAsk {
        NOTE,
        ASSISTANT,
        ACTIVITY,
        PLANS,
        SIGN_IN,
        RECORD_VOICE,
        NEW_LINK,
        OPTION_DESTINATION,
        OPTION_LANGUAGE,
        OPTION_TARGET,
        OPTION_SPEAKERS,
        OPTION_SUMMARY,
    ;
    }
    private val asking = MutableStateFlow<AppAsk?>(null)
    val appRequest = asking.asStateFlow()

    fun requestApp(ask: AppAsk) { asking.value = ask }
    /**
     * Same rule as finishHandled: only the handled ask is cleared, never a newer one.
     */
    fun appHandled(ask: AppAsk) { asking.compareAndSet(ask, null) }
}

/*
 * Watches the shared meeting app request and passes each new one to a caller's handler from a
 * composable.
 */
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
