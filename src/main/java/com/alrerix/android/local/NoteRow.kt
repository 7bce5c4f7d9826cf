/*
 * Describes one stored note within an account scope: its title, preview and metadata, a reference
 * to the body instead of the body text, and sync bookkeeping such as the remote id, sequences and
 * status.
 */
package com.alrerix.android.local

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

/**
 * Keying on the scope's three columns plus id lets the same id exist under different scopes; the
 * table has no index beyond that key.
 */
@Entity(
    tableName = "notes",
    primaryKeys = ["accountUserId", "environmentId", "dataEpoch", "id"],
)
data class NoteRow(
    @Embedded val scope: AccountScope,
    @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "remoteId") val remoteId: String?,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "bodyRef") val bodyRef: String?,
    @ColumnInfo(name = "contentHash") val contentHash: String?,
    @ColumnInfo(name = "preview") val preview: String,
    @ColumnInfo(name = "metadata") val metadata: String,
    @ColumnInfo(name = "folderId") val folderId: String?,
    @ColumnInfo(name = "source") val source: String?,
    @ColumnInfo(name = "icon") val icon: String?,
    @ColumnInfo(name = "updatedAt") val updatedAt: Long,
    @ColumnInfo(name = "archived") val archived: Boolean = false,
    @ColumnInfo(name = "sequence") val sequence: Long = 0,
    @ColumnInfo(name = "acknowledgedSequence") val acknowledgedSequence: Long = 0,
    @ColumnInfo(name = "tailOperationId") val tailOperationId: String? = null,
    @ColumnInfo(name = "status") val status: String = "download_required",
    @ColumnInfo(name = "pinned", defaultValue = "0") val pinned: Boolean = false,
)
