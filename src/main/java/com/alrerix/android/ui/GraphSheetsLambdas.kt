/*
 * Holds fixed composable labels for menus, each passing a Spanish and English pair to tr and
 * drawing the result with NText at 14.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import com.alrerix.android.flows.tr

/** Composable label lambdas used by the menus in GraphSheets.kt. */
internal object GraphSheetsLambdas {

    /**
     * renameItem and renameMenu render identical text, so a wording change must be made in both.
     */
    val renameItem: @Composable () -> Unit = {
        NText(
            tr("Renombrar", "Rename"),
            14,
        )
    }

    val renameMenu: @Composable () -> Unit = {
        NText(
            tr("Renombrar", "Rename"),
            14,
        )
    }

    val colorLabel: @Composable () -> Unit = {
        NText(
            tr("Color", "Color"),
            14,
        )
    }

    /**
     * Unlike the other labels here, this one's two strings differ in more than a single word.
     */
    val mergeWithAnother: @Composable () -> Unit = {
        NText(
            tr("Fusionar con otra", "Merge with another"),
            14,
        )
    }
}
