/*
 * Holds a notice's text with an optional action label and callback; the nanoTime id makes
 * otherwise equal notices differ.
 */
package com.alrerix.android.ui

data class LibraryNotice(
    val text: String,
    val action: String? = null,
    val run: (() -> Unit)? = null,
    val id: Long = System.nanoTime(),
)
