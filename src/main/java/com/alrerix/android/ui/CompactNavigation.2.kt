/*
 * Exposes composition locals so descendants read these objects without explicit parameters.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local: replacing the provided value recomposes the entire subtree beneath its provider.
 */
val LocalCompactNavigation = staticCompositionLocalOf { CompactNavigation() }

val LocalModuleBarMotion = staticCompositionLocalOf { ModuleBarMotion() }

private val FloatingFab = WaTokens.Space.S40 + WaTokens.Space.S16
