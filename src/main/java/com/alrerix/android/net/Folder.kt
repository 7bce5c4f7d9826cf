package com.alrerix.android.net

/** Folder tree node with its display flags and vault flags. */
data class Folder(
    val id: String,
    val name: String,
    val parentId: String?,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val position: Int = 0,
    val visibleFields: Set<String> = setOf("tags", "audio_url"),
    val systemMirror: Boolean = false,
    val vault: Boolean = false,
    val vaultId: String? = null,
    val vaultAccess: Boolean = true,
    val mirrorFlowId: String? = null,
)
