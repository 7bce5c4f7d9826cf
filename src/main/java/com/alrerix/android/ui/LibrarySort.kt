/*
 * Lists four sort choices; ordinals follow declaration order, Edited first and Alphabetic last.
 */
package com.alrerix.android.ui

enum class LibrarySort { Edited, Opened, Created, Alphabetic }
