package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/** A labelled action with an optional color. */
data class EntityAction(val label: String, val color: Color? = null, val onClick: () -> Unit)
