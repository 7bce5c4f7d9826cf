package com.alrerix.android.ui

import com.alrerix.android.local.StuckChange
import com.alrerix.android.local.StuckNote
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.vault.VaultAttachment

/** State shown by the library screen. */
data class LibraryModel(
    val notes: List<Note>,
    val folders: List<Folder>,
    val pending: Int = 0,
    val syncIssue: String? = null,
    val stuck: List<StuckNote> = emptyList(),
    val stuckChanges: List<StuckChange> = emptyList(),
    val notice: String? = null,
    val excerpts: Map<String, String> = emptyMap(),
    val searchQuery: String = "",
    val searchTotal: Int = 0,
    val searchTitlesOnly: Boolean = false,
    val accountInitial: String = "?",
    val clipboardCount: Int = 0,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val otherResults: List<LibrarySearchEntry> = emptyList(),
    val recent: List<String> = emptyList(),
    val opened: List<String> = emptyList(),
    val download: LibraryDownload? = null,
    val message: LibraryNotice? = null,
    val flows: List<Pair<String, String>> = emptyList(),
    val flowsLoading: Boolean = false,
    val vaultFiles: Map<String, List<VaultAttachment>> = emptyMap(),
    val vaultWorking: Boolean = false,
    val localLoaded: Boolean = true,
    val downloaded: Boolean = true,
    val pulling: Boolean = false,
    val pinOrder: List<String> = emptyList(),
    val driveEnabled: Boolean = false,
    val driveConnected: Boolean = false,
    val tagColors: Map<String, String> = emptyMap(),
)
