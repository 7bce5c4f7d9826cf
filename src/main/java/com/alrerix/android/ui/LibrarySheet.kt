/*
 * Lists every sheet kind as one closed set, with a None constant alongside the named sheets.
 */
package com.alrerix.android.ui

enum class LibrarySheet {
    None, Filters, Note, Folder, Vault, Create, More, Pinned, Rename, FolderName, CapMenu, Move, RenameFolder, Fields, Reorder, FlowPicker,
}
