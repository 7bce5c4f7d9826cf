/*
 * Where inserted text goes: at the cursor, or replacing the source text.
 */
package com.alrerix.android.overlay

enum class InsertMode { CURSOR, REPLACE_SOURCE }
