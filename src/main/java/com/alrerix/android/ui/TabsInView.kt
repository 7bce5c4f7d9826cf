package com.alrerix.android.ui

import androidx.compose.ui.Modifier

/**
 * Modificadores de la tira de pestañas ([strip]) y de cada pestaña ([tabs]).
 */
class TabsInView(val strip: Modifier, val tabs: List<Modifier>)
