package com.alrerix.android.ui

/** A built export. */
data class ExportPayload(
    val bytes: ByteArray,
    val extension: String,
    val mime: String,
    /** Suggested file name, or null. */
    val name: String? = null,
)
