/*
 * Holds one stored record: its type, local id, optional remote id, raw JSON payload and optional
 * metadata, not deleted by default.
 */
package com.alrerix.android.flows

data class FlowEntity(
    val type: String,
    val id: String,
    val remoteId: String?,
    val json: String,
    val tail: String? = null,
    val deleted: Boolean = false,
    val parent: String? = null,
    val kind: String? = null,
    val at: Long = 0L,
    val confirmed: String? = null,
    val summary: String? = null,
)
