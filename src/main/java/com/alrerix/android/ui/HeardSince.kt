/*
 * Builds a suspend predicate that is true for values at or after since.
 */
package com.alrerix.android.ui

private fun heardSince(since: Long): suspend (Long) -> Boolean = { value -> value >= since }
