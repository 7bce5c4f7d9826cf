package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Per-entity head slot: the title composable plus the openers for the
 * properties and cover panels.
 */
class EntityHeadScope(
    val title: @Composable (Modifier) -> Unit,
    val openProperties: () -> Unit,
    /** Cover panel opener; null = the head has no cover affordance. */
    val openCover: ((paint: Boolean) -> Unit)? = null,
)
