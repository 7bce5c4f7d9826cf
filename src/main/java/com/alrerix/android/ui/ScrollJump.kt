/*
 * Scroll jump direction: none, up or down.
 */
package com.alrerix.android.ui

internal enum class ScrollJump { None, Up, Down }
