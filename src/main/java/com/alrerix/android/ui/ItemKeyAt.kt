/*
 * Maps index i to key(items[i]); i must be within the bounds of items.
 */
package com.alrerix.android.ui

import com.alrerix.android.diagnostics.TechLog

private class ItemKeyAt(
    private val key: (TechLog.Line) -> Any,
    private val items: List<TechLog.Line>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
