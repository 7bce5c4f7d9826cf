/*
 * The empty-state line of the boards screens: a short centered message shown where a list (files,
 * activities, tasks, records, flows) has nothing to show yet.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Shows [text] centered in the tertiary ink, across the full width. */
@Composable
fun FlowEmpty(text: String) {
    NText(
        text,
        14,
        LocalNotesPalette.current.ter,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
        align = TextAlign.Center,
    )
}
