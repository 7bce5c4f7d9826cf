/*
 * Describes one stored upload and where it can be fetched.
 */
package com.alrerix.android.documents

data class UploadedFile(
    val name: String,
    val size: Long,
    val mime: String,
    val storageId: String,
    val url: String,
)
