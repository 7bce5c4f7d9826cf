/*
 * Keeps a hold on LiveDictation while the hosting screen is started, and shows the live partial
 * transcript for one session. LiveDictationReady ties the hold to lifecycle events.
 * liveDictationHeard reads the shared LiveDictation.partial state and keeps it only when its
 * session matches. LiveDictationPartial renders that text in a box no taller than two lines,
 * anchored to the bottom.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alrerix.android.capture.LiveDictation
import kotlin.text.takeLast

@Composable
fun LiveDictationReady(holder: String, wanted: Boolean = true) {
    val ctx: Context = LocalContext.current
    val owner = LocalLifecycleOwner.current.lifecycle
    // Keyed on holder, wanted and owner, so changing any of them disposes the old observer, which
    // releases its hold, and registers a fresh one.
    DisposableEffect(holder, wanted, owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Hold only while the surface is started; stopping releases the hold.
                Lifecycle.Event.ON_START -> if (wanted) LiveDictation.hold(ctx, holder, true)
                Lifecycle.Event.ON_STOP -> LiveDictation.hold(ctx, holder, false)
                else -> {}
            }
        }
        // Lifecycle replays events up to the owner's current state on registration, so an owner
        // that is already started gets ON_START at once.
        owner.addObserver(observer)
        onDispose {
            owner.removeObserver(observer)
            // Leaving composition while still started fires no ON_STOP, so the hold is released
            // here as well.
            LiveDictation.hold(ctx, holder, false)
        }
    }
}

@Composable
fun liveDictationHeard(sessionId: String?): String? {
    val partial by LiveDictation.partial.collectAsState()
    // A null sessionId, or a partial from another session, yields null.
    val p = partial?.takeIf { sessionId != null && it.sessionId == sessionId }
    // Blank text also counts as nothing heard.
    return p?.text?.takeIf { it.isNotBlank() }
}

private const val PARTIAL_KEPT = 400
private const val PARTIAL_SIZE = 14
private const val PARTIAL_LINES = 2

@Composable
fun LiveDictationPartial(sessionId: String?, modifier: Modifier = Modifier) {
    // With nothing heard, the composable returns early and emits no UI.
    val heard = liveDictationHeard(sessionId) ?: return
    val palette = LocalNotesPalette.current
    // Caps the height at two lines of 14sp text, converted to dp with the current density.
    val partialMax = with(LocalDensity.current) {
        (waLineHeight(PARTIAL_SIZE.toFloat()) * PARTIAL_LINES).sp.toDp()
    }
    Box(
        modifier
            .testTag("capture-dictation-partial")
            .fillMaxWidth()
            .heightIn(max = partialMax)
            .clipToBounds(),
        contentAlignment = Alignment.BottomStart,
    ) {
        // Only the last 400 characters are kept. Unbounded, bottom-aligned wrapping lets the text
        // grow taller than the box, and clipToBounds cuts off the older lines at the top, so the
        // newest two lines stay visible.
        NText(
            heard.takeLast(PARTIAL_KEPT),
            PARTIAL_SIZE,
            palette.sec,
            modifier = Modifier.wrapContentHeight(align = Alignment.Bottom, unbounded = true),
        )
    }
}
