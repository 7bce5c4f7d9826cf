/*
 * Creates a typed record in the session store and returns the store's string result.
 */
package com.alrerix.android.flows

import org.json.JSONObject

suspend fun createIdWork(session: FlowsRepository.Session, type: String, args: JSONObject): String =
    session.store.create(type, args)
