/*
 * Private helpers for compact navigation: two forward a shortcut selection or a capture-menu hold
 * to caller callbacks. The other two render either a floating action button or an inline toolbar
 * overflow button followed by caller-supplied content.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/**
 * Size for the floating button is the sum of two spacing tokens, passed as the last argument to
 * AlrerixFab.
 */
private val FloatingFab = WaTokens.Space.s40 + WaTokens.Space.s16

private fun onShortcutSelected(
    onSelect: (String) -> Unit,
    shortcut: SelectionShortcut
) = onSelect(shortcut.key)

private fun onHoldCaptureMenu(
    onHold: () -> Unit,
    description: String?,
    onClick: () -> Unit
) {
    // The hold is recorded before onClick runs, and its flag is true only when a description is
    // non-null.
    CaptureMenuOrigin.hold(onHold, description != null)
    onClick()
}

@Composable
private fun floatingActionFab(onClick: () -> Unit, description: String, isInert: Boolean, look: WaLook) {
    // Only the Tonal look gets a circle; every other look uses r16 rounded corners.
    val shape = if (look == WaLook.Tonal) CircleShape else RoundedCornerShape(WaTokens.Radius.r16)
    AlrerixFab(onClick, description, isInert, shape, FloatingFab)
}

@Composable
private fun RowScope.toolbarFabContent(
    onClick: () -> Unit,
    isInert: Boolean,
    description: String,
    content: @Composable (Modifier) -> Unit,
    maxWidth: Dp
) {
    // The inert modifier is added only when isInert is set.
    val modifier = Modifier.then(if (isInert) Modifier.inert() else Modifier)
    IconButton(
        onClick = onClick,
        modifier = modifier.semantics {
            contentDescription = description
        }
    ) {
        // The icon has a null description because the button's semantics already carry it.
        Icon(Icons.Rounded.MoreVert, contentDescription = null)
    }
    // The content is placed after the button in the row, limited to maxWidth, with touch-target
    // height and a circular clip.
    content(
        Modifier
            .widthIn(max = maxWidth)
            .height(WaTokens.Height.touchTarget)
            .clip(CircleShape)
    )
}
