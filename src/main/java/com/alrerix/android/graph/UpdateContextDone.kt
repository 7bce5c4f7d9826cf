/*
 * Sets done on a running context; a context that is not running is replaced by null.
 */
package com.alrerix.android.graph

/** Advances the done count only while the export context is still running. */
internal fun updateContextDone(model: GraphViewModel, done: Int) {
    model.state.context = model.state.context?.takeIf { it.running }?.copy(done = done)
}
