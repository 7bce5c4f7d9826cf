/*
 * Builds row-scoped label slots for the flow view and filter options. Each function returns a
 * lambda that renders tr-localized text. The palette is read only when the caller's composition
 * runs that lambda.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

@Composable private fun clearAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Limpiar", "Clear"), size = 13, color = LocalNotesPalette.current.primary)
}

@Composable private fun newViewAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Nueva vista", "New view"), color = LocalNotesPalette.current.primary)
}

/**
 * No color is given here or in allCausesText, so NText uses its default color.
 */
@Composable private fun clearViewAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Quitar vista", "Clear view"))
}

@Composable private fun allCausesText(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Todas las causas", "All causes"))
}

/**
 * Draws the bookmark_add symbol at size 19 in the primary color, a 6dp spacer, and then the label,
 * all laid out in the caller's Row.
 */
@Composable private fun saveAsViewAction(): @Composable (RowScope.() -> Unit) = {
    Symbol("bookmark_add", 19, LocalNotesPalette.current.primary)
    Spacer(Modifier.width(6.dp))
    NText(tr("Guardar como vista", "Save as view"), color = LocalNotesPalette.current.primary)
}
