/*
 * Room entity holding one numbered chunk of text under a shared ref.
 */
package com.alrerix.android.local

import androidx.room.Entity
import androidx.room.Index

/**
 * Composite key allows one chunk per (ref, part).
 */
@Entity(tableName = "capture_text", primaryKeys = ["ref", "part"], indices = [Index("ref")])
data class CaptureTextPart(
    val ref: String,
    val part: Int,
    val text: String,
)
