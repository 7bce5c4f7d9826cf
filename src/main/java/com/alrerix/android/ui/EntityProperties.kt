/*
 * Shares one nullable editor request with all descendants through a static composition local, so
 * any of them can open a property editor by setting its value. The host lays out that content
 * above a panel for the current request, and a null value shows no panel.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * Without a provider, readers get a default state that no panel displays, so only descendants of
 * PropertyEditorHost can open an editor.
 */
internal val LocalPropertyEditor: ProvidableCompositionLocal<MutableState<PropertyEditorRequest?>> =
    staticCompositionLocalOf { mutableStateOf<PropertyEditorRequest?>(null) }

/** Provides the editor request state to its content and shows the requested
 * property editor panel below that content. */
@Composable
internal fun PropertyEditorHost(
    holder: MutableState<PropertyEditorRequest?> = remember { mutableStateOf(null) },
    content: @Composable () -> Unit,
) {
    // Because the local is static, swapping the holder instance recomposes all content, while
    // changing holder.value does not.
    CompositionLocalProvider(LocalPropertyEditor provides holder) {
        Column(
            Modifier.fillMaxSize().background(LocalNotesPalette.current.surface),
        ) {
            // weight(1f) gives the content the height left after the panel is measured, which
            // keeps the panel at the bottom.
            Box(Modifier.weight(1f)) { content() }
            // Reading holder.value here makes the host recompose whenever a request is set or
            // cleared.
            holder.value?.let { request ->
                // Keyed by the state so a new request gets a fresh panel
                key(request.state) {
                    PropertyEditorPanel(
                        request.state, request.field, request.create,
                        request.onSelect, request.onBack, request.onDismiss,
                    )
                }
            }
        }
    }
}
