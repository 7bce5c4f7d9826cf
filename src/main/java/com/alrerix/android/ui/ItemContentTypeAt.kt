/*
 * Maps index i to contentType(items[i]); the result is typed nullable, yet the given function
 * never returns null.
 */
package com.alrerix.android.ui

import com.alrerix.android.diagnostics.TechLog

private class ItemContentTypeAt(
    private val contentType: (TechLog.Line) -> Any,
    private val items: List<TechLog.Line>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
