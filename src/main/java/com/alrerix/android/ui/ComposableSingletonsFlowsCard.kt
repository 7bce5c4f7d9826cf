/*
 * Keeps row-scoped composable lambdas as top-level values for reuse as button or slot content in a
 * flows card. Each label goes through tr with a Spanish and an English string, and colors come
 * from localNotesPalette at composition time.
 */
@file:kotlin.Suppress("BooleanLiteralArgument", "SpellCheckingInspection", "UnnecessaryTemporaryVariable")

package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.alrerix.android.flows.tr

internal val `lambda360043539`: @Composable RowScope.() -> Unit = {
    NText(tr("Completar", "Complete"), fontSize = 13)
}

/**
 * Icon only, tinted with the palette's sec color rather than primary.
 */
internal val `lambda1331391829`: @Composable RowScope.() -> Unit = {
    Symbol(name = "content_copy", size = 20, tint = localNotesPalette.current.sec)
}

internal val `lambda1359955366`: @Composable RowScope.() -> Unit = {
    NText(tr("Agregar elemento", "Add item"), color = localNotesPalette.current.primary)
}

internal val `lambda2052899606`: @Composable RowScope.() -> Unit = {
    NText(tr("Reanudar seguimiento", "Resume follow-up"), color = localNotesPalette.current.primary)
}
