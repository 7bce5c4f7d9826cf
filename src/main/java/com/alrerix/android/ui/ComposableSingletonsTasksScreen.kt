/*
 * Holds fixed composable lambdas, each emitting a vertical Spacer in a lazy list item scope. As
 * object-level vals, each is built once and the same instance is returned on every read.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Spacer items shared by the task list.
internal object ComposableSingletonsTasksScreen {
    internal val lambda1774687219: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

    /**
     * Same 12 dp gap as lambda1774687219, but a separate instance.
     */
    internal val lambda814155397: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

    /**
     * An 84 dp gap, seven times the 12 dp spacers.
     */
    internal val lambda1819198588: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(84.dp)) }

}
