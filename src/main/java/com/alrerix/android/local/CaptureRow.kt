/*
 * Room entity storing one capture per row, keyed by id, with its owner, kind, title and creation
 * time, and defaults for state, flags and text fields.
 */
package com.alrerix.android.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * metadata and segments default to the literal text "{}" and "[]", never null.
 */
@Entity(tableName = "captures")
data class CaptureRow(
    @PrimaryKey val id: String,
    val owner: String,
    val kind: String,
    val title: String,
    val createdAt: Long,
    val state: String = "SAVED",
    val pause: String? = null,
    val issue: String? = null,
    val textRef: String? = null,
    val duration: Long = 0,
    val low: Boolean = false,
    val trashed: Boolean = false,
    val metadata: String = "{}",
    val segments: String = "[]",
    val segmentsRef: String? = null,
)
