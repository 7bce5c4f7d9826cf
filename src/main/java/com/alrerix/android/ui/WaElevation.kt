package com.alrerix.android.ui

/** Sombras elevadas adaptativas por tema. */
data class WaElevation(val light: WaShadow, val dark: WaShadow)
