/*
 * Holds composable lambdas for the notes screen's lazy list: one item shows ScreenNotices, and
 * three items show section headers titled with t for the Notes, Folders and Results keys.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsNotesScreenKt {
    /**
     * The lambdas are object vals, so they are built once and every list build reuses the same
     * instances.
     */
    internal val screenNoticesItem: @Composable LazyItemScope.() -> Unit = {
        ScreenNotices()
    }

    internal val notesHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SegmentedGroupHeader(t(L.Notes))
    }

    internal val foldersHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SegmentedGroupHeader(t(L.Folders))
    }

    internal val resultsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SegmentedGroupHeader(t(L.Results))
    }
}
