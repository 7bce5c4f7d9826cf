/*
 * Room entity holding one named capture setting as text, keyed by its name.
 */
package com.alrerix.android.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "capture_settings")
data class CaptureSetting(
    @PrimaryKey val name: String,
    val value: String,
)
