/*
 * Provides a column slot that draws nothing.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Empty content slot used in KeyboardDock.kt. */
internal object KeyboardDockLambdas {

    /**
     * The String argument is ignored, so callers can pass any value.
     */
    val keyboardDockSlot: @Composable ColumnScope.(String) -> Unit = { _ -> }
}
