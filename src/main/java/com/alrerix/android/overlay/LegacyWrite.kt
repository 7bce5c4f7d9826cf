/*
 * Fallback write method chosen by InsertionPolicy.legacyWrite: paste or set text.
 */
package com.alrerix.android.overlay

enum class LegacyWrite { PASTE, SET_TEXT }
