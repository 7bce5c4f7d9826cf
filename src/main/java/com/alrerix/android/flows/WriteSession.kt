/*
 * Runs a caller-supplied write against the session's store, synchronously on the calling thread.
 */
package com.alrerix.android.flows

import com.alrerix.android.flows.FlowsRepository.Session

/** Applies [action] to the session's store. */
internal fun Session.writeSession(action: (FlowsStore) -> Unit) {
    action(store)
}
