/*
 * Writes each emitted list of editor versions into Compose state, switching to the main dispatcher
 * for every write.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.local.EditorVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class VersionsCollector(
    private val versions: MutableState<List<EditorVersion>>,
) : FlowCollector<List<EditorVersion>> {
    override suspend fun emit(value: List<EditorVersion>) {
        // Each emission replaces the whole list.
        withContext(Dispatchers.Main) { versions.value = value }
    }
}
