/*
 * Groups an icon, Compose color, title and body text together.
 */
package com.alrerix.android.overlay

import androidx.compose.ui.graphics.Color

private data class Look(val icon: String, val color: Color, val title: String, val body: String)
