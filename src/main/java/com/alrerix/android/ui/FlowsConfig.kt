/*
 * Supplies label content for the flow configuration actions. Each private composable returns a
 * composable lambda that draws one NText localized with tr and colored from LocalNotesPalette, so
 * a caller can pass it as a slot.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.alrerix.android.flows.tr

@Composable private fun deleteStageAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Eliminar etapa", "Delete stage"), color = LocalNotesPalette.current.err)
}

@Composable private fun addFieldAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Agregar campo", "Add field"), color = LocalNotesPalette.current.primary)
}

/**
 * Unlike the other lambdas here, this one has no RowScope receiver, so it fits slots that are not
 * row-scoped.
 */
@Composable private fun deleteAction(): @Composable (() -> Unit) = {
    NText(tr("Eliminar", "Delete"), color = LocalNotesPalette.current.err)
}

@Composable private fun showErrorsAction(): @Composable (RowScope.() -> Unit) = {
    NText(tr("Ver errores", "Show errors"), size = 12, color = LocalNotesPalette.current.err)
}
