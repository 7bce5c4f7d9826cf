/*
 * Loads a card's context through the session sync, one network call at a time.
 */
package com.alrerix.android.flows

suspend fun contextLoadWork(session: FlowsRepository.Session, card: FlowRecord) {
    synchronized(session.networkLock) { session.sync.loadContext(card.id) }
}
