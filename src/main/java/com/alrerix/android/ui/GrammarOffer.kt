/*
 * Immutable value with two flags; credits defaults to null and running to false.
 */
package com.alrerix.android.ui

data class GrammarOffer(val selection: Boolean, val truncated: Boolean,
    val credits: Int? = null, val running: Boolean = false)
