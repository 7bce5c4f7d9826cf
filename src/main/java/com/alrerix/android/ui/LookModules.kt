package com.alrerix.android.ui

import androidx.compose.ui.unit.Dp

/** Module measures tied to the look: floating bar clearance and pill height. */
class LookModules(val bar: Dp, val pill: Dp)
