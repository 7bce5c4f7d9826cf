/*
 * Holds fixed composable lambdas that emit guide content in a column scope, each created once and
 * reused on every read.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import com.alrerix.android.permissions.BubblePreview

// Content blocks shown inside the welcome guide pages.
internal object ComposableSingletonsWelcomeGuide {
    /**
     * Shows the localized transcribe note, passing null as GuideNoteCard's second argument.
     */
    internal val lambda1137951451: @Composable ColumnScope.() -> Unit = {
        GuideNoteCard(stringResource(R.string.guide_transcribe_note), null)
    }

    internal val lambda825159501: @Composable ColumnScope.() -> Unit = { MicPrompt() }

    /**
     * Reads LocalReducedMotion during composition, so the preview follows the nearest provided
     * value, while rising is always true.
     */
    internal val lambda607330323: @Composable ColumnScope.() -> Unit =
        { BubblePreview(reduced = LocalReducedMotion.current, rising = true) }

}
