package com.alrerix.android.ui

/**
 * Mutable fit state of a pill: the width it was given and whether it shows its name.
 */
internal class PillFit(var width: Int = 0, var named: Boolean = true)
