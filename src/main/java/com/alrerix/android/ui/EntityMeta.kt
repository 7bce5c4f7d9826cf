package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/** One supporting line under an entity title (optional icon + text). */
data class EntityMeta(val text: String, val icon: String? = null, val color: Color? = null, val iconColor: Color? = null)
