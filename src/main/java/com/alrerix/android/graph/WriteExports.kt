/*
 * Runs the context writer on the IO dispatcher, letting it fill the caller's written list, and
 * returns the writer's result pair.
 */
package com.alrerix.android.graph

import com.alrerix.android.ui.SavedExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Build + write everything off the main thread; progress is reported on the main thread. */
internal suspend fun writeExports(
    model: GraphViewModel,
    scope: GraphContextScope,
    format: GraphContextFormat,
    written: ArrayList<SavedExport>
): Pair<SavedExport, String?> = withContext(Dispatchers.IO) {
    // Each done count is posted to the Main dispatcher, so state updates never run on the IO
    // thread.
    val writer =
        GraphContextWriter(model.ctx, scope, format) { done ->
            launch(Dispatchers.Main) { updateContextDone(model, done) }
        }
    writer.write(written)
}
