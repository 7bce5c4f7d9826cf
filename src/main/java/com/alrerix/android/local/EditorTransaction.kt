/*
 * Records one editor save of a note in an account scope; format version defaults to 1 and engine
 * fields to null.
 */
package com.alrerix.android.local

data class EditorTransaction(
    val scope: AccountScope,
    val noteId: String,
    val sequence: Long,
    val generation: Long,
    val bodyRef: String,
    val title: String,
    val operationId: String,
    val formatVersion: Int = 1,
    val engineGeneration: String? = null,
    val engineSeq: Long? = null,
)
