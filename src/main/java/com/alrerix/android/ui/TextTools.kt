/*
 * Keeps the chosen text tool and the current run as Compose state, so readers recompose on change
 * and both values outlive any single screen.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * App-scoped text-tools state.
 */
object TextTools {
    var mode by mutableStateOf(TextTool.Translate)

    var run by mutableStateOf<ToolRun?>(null)

    // App-lifetime scope on the main thread.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
}
