package com.alrerix.android.ui

import com.alrerix.android.local.EditorVersion

// Pairs an editor version with the full stored content.
data class EntityVersion(val version: EditorVersion, val content: String)
