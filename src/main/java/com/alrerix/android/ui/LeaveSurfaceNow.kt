package com.alrerix.android.ui

/** Leaves the editor surface right away. */
internal fun leaveSurfaceNow(state: EditorUiState) = leaveEditorSurface(state)
