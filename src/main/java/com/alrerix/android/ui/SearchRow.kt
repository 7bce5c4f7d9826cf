/*
 * One search result row: key, icon, texts, and an open callback.
 */
package com.alrerix.android.ui

internal data class SearchRow(
    val key: String,
    val icon: String,
    val title: String,
    val subtitle: String,
    val open: () -> Unit,
)
