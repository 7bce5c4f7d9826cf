/*
 * Keeps the rejected operation's note in the log and returns the store's answer.
 */
package com.alrerix.android.flows

suspend fun keepNoteKeptWork(session: FlowsRepository.Session, rejection: FlowRejection): Boolean =
    session.store.keepNoteInLog(rejection.operationId)
