/*
 * Builds the short capture notice shown near the bottom of the screen, with the capture's name and
 * a translated status for its reason, and keeps one notice on screen at a time. CaptureBriefNotice
 * picks an operation id through CaptureNoticeGate and holds it in remembered state. It renders
 * BriefNotice until a dismiss or the action clears that id, and the effect then picks the next
 * view the gate lets through.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.flows.tr
import java.util.Locale

/**
 * Uses the platform's display name for the tag; when that comes back blank, the code is looked up
 * in the TRANSLATE_LANGUAGES pairs, and the raw code is returned when no pair matches.
 */
fun languageName(code: String): String = Locale.forLanguageTag(code).getDisplayLanguage(Locale.getDefault()).ifBlank {
    TRANSLATE_LANGUAGES.firstOrNull { it.first == code }?.second ?: code
}

/** Display title for a notice, falling back to the capture's link name. */
@Composable
fun noticeTitle(view: CaptureNoticeView): String {
    val context = androidx.compose.ui.platform.LocalContext.current
    // A blank title, or one LinkSource.isRawTitle flags, is dropped so the name is derived from
    // the url (or the title when there is no url), with ct(C.Link) as the last fallback.
    val stored = view.title?.takeUnless { it.isBlank() || LinkSource.isRawTitle(it) }
    return stored
        ?: com.alrerix.android.capture.LinkSource.name(context, view.url ?: view.title)
        ?: ct(C.Link)
}

@Composable
private fun noticeStatus(view: CaptureNoticeView): String = when (view.reason) {
    // tr takes the Spanish text first and the English second; None uses the shared Working string
    // instead.
    CaptureNoticeReason.Unconfirmed -> tr("Sin confirmar", "Not confirmed")
    CaptureNoticeReason.Failed -> tr("Falló", "Failed")
    CaptureNoticeReason.Undelivered -> tr("Sin guardar en una nota", "Not saved in a note")
    CaptureNoticeReason.Waiting -> tr("En espera", "Waiting")
    CaptureNoticeReason.Paused -> tr("En pausa", "Paused")
    CaptureNoticeReason.None -> ct(C.Working)
}

/**
 * Shows a brief notice for the first of [views] that [CaptureNoticeGate] lets
 * through. The notice leaves when it is dismissed or when its action opens the
 * Activity view.
 *
 * [raised] gives the notice more bottom padding.
 */
@Composable
fun CaptureBriefNotice(
    views: List<CaptureNoticeView>,
    action: (String) -> Unit,
    raised: Boolean = false,
) {
    // The id currently showing; a new one is picked once it is cleared or no
    // longer among the views.
    var announced by remember { mutableStateOf<String?>(null) }
    val ids = views.map { it.operationId }
    // The effect reruns whenever the id list or the announced id changes, so a vanished or cleared
    // notice is replaced without waiting for another trigger.
    LaunchedEffect(ids, announced) {
        if (announced == null || announced !in ids) {
            // Views are offered to the gate in list order and the first one it accepts wins; null
            // means none passed and nothing shows.
            announced = views.firstOrNull { CaptureNoticeGate.first(it.operationId) }?.operationId
        }
    }
    // Renders nothing when the announced id matches no view, for example before the effect has
    // picked one.
    val view = views.firstOrNull { it.operationId == announced } ?: return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        com.alrerix.android.ui.BriefNotice(
            text = "${noticeTitle(view)} · ${noticeStatus(view)}",
            onDismiss = {
                // Only clear while this notice is still the one showing: the timer may outlive it.
                if (announced == view.operationId) {
                    announced = null
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .imePadding()
                .padding(start = 16.dp, end = 16.dp, bottom = if (raised) 164.dp else 84.dp)
                .testTag("capture-brief-notice"),
            actionLabel = ct(C.Activity),
            onAction = {
                announced = null
                action("activity")
            },
            4000L,
        )
    }
}
