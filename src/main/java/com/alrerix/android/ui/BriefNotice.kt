/*
 * A short notice that floats over a screen for a few seconds: one line of text on the inverse
 * palette with an optional action, dismissed on its own once its time is up.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Shows [text] until [durationMillis] have passed, then calls [onDismiss]; a new text starts the
 * time again. With [actionLabel] and [onAction], the notice offers that action at its end.
 */
@Composable
fun BriefNotice(
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    durationMillis: Long = 4000L,
) {
    val palette = LocalNotesPalette.current.inverse
    val dismiss by rememberUpdatedState(onDismiss)
    LaunchedEffect(text, durationMillis) {
        delay(durationMillis)
        dismiss()
    }
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(palette.surface, RoundedCornerShape(12.dp))
            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        NText(text, 14, palette.text, maxLines = 2, modifier = Modifier.weight(1f))
        if (actionLabel != null && onAction != null) {
            TextAction(onAction) { NText(actionLabel, 14, palette.primary) }
        }
    }
}
