package com.alrerix.android.ui

/**
 * Valores que cambian por apariencia visual: tonos por tema y tipografías.
 */
data class WaSkin(val light: WaTone, val dark: WaTone, val sans: String, val heading: String)
