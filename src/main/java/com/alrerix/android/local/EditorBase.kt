/*
 * Holds the snapshot an editor starts from: account scope, note id, generation, body reference,
 * title and content hash; engine fields default to zero or null.
 */
package com.alrerix.android.local

data class EditorBase(
    val scope: AccountScope,
    val noteId: String,
    val generation: Long,
    val bodyRef: String,
    val title: String,
    val contentHash: String,
    val saveSessionId: String,
    val formatVersion: Int = 1,
    val editorDocumentRef: String? = null,
    val engineGeneration: String? = null,
    val engineThroughSeq: Long = 0L,
    val engineRevision: Long = 0L
)
