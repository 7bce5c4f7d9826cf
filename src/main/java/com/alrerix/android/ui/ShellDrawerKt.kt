/*
 * Prepares library state for the folder-name sheet and provides an optional shell drawer state to
 * composables.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.staticCompositionLocalOf

// Opens the folder-name sheet; the new folder's parent is the current folder unless that folder is a vault root.
private fun openFolderNameSheet(
  state: LibraryState,
  onSelect: (Int) -> Unit,
  model: LibraryModel,
) {
  val folderId = state.folderId
  state.formParent =
    if (folderId == null || vaultRoot(model.folders, folderId) != null) null else folderId
  // Cleared so the sheet never shows text left from an earlier entry.
  state.formText = ""
  state.sheet = LibrarySheet.FolderName
  onSelect(0)
}

/**
 * Reads outside a provider get null, so callers must handle a missing drawer.
 */
internal val LocalShellDrawer = staticCompositionLocalOf<ShellDrawerState?> { null }
