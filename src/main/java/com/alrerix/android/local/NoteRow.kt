/*
 * Describes one stored note within an account scope: its title, preview and metadata, a reference
 * to the body instead of the body text, and sync bookkeeping such as the remote id, sequences and
 * status.
 */
package com.alrerix.android.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Keying on scope plus id lets the same id exist under different scopes, and the unique index
 * still allows several null remote_id rows in one scope, since SQLite treats nulls as distinct.
 */
@Entity(
    tableName = "notes",
    primaryKeys = ["scope", "id"],
    indices = [Index(value = ["scope", "remote_id"], unique = true)],
)
data class NoteRow(
    @ColumnInfo(name = "scope") val scope: AccountScope,
    @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "remote_id") val remoteId: String?,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "body_ref") val bodyRef: String?,
    @ColumnInfo(name = "content_hash") val contentHash: String?,
    @ColumnInfo(name = "preview") val preview: String,
    @ColumnInfo(name = "metadata") val metadata: String,
    @ColumnInfo(name = "folder_id") val folderId: String?,
    @ColumnInfo(name = "source") val source: String?,
    @ColumnInfo(name = "icon") val icon: String?,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    @ColumnInfo(name = "archived") val archived: Boolean = false,
    @ColumnInfo(name = "sequence") val sequence: Long = 0,
    @ColumnInfo(name = "acknowledged_sequence") val acknowledgedSequence: Long = 0,
    @ColumnInfo(name = "tail_operation_id") val tailOperationId: String? = null,
    @ColumnInfo(name = "status") val status: String = "download_required",
    @ColumnInfo(name = "pinned") val pinned: Boolean = false,
)
