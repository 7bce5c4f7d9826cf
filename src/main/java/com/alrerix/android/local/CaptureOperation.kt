/*
 * Room entity for one queued capture command, holding its payload and payload hash, its delivery
 * state, and an optional receipt and error.
 */
package com.alrerix.android.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * state starts as "pending"; the DAO's pending and failed queries match these literal strings.
 */
@Entity(tableName = "capture_ops")
data class CaptureOperation(
    @PrimaryKey val id: String,
    val owner: String,
    val captureId: String,
    val command: String,
    val payload: String,
    val payloadHash: String,
    val state: String = "pending",
    val receipt: String? = null,
    val error: String? = null,
)
