/*
 * Describes a draft chip; tint and the remove callback default to null.
 */
package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

private class DraftChip(val label: String, val icon: String, val panel: String, val tint: Color? = null, val remove: (() -> Unit)? = null)
