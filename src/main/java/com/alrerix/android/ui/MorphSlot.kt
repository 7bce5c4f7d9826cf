package com.alrerix.android.ui

import androidx.compose.runtime.Stable

/// A header morph paired with its expanded state.
@Stable
internal class MorphSlot(val morph: HeaderMorph, val expanded: Boolean)
