/*
 * Provides a row slot that draws nothing.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Empty row slot used in LibraryComponents.kt. */
internal object LibraryComponentsLambdas {

    /**
     * An empty body adds no children to the RowScope.
     */
    val libraryRowSlot: @Composable RowScope.() -> Unit = {
    }
}
