package com.alrerix.android.ui

/**
 * Apariencia VISUAL (tema), ortogonal al modo de color.
 */
enum class WaLook { Tonal, Paneles, Clasica }
