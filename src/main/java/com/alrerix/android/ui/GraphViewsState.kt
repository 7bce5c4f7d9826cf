/*
 * Immutable snapshot of saved graph view rows with loading, busy and error flags; the defaults
 * describe an empty, unloaded list.
 */
package com.alrerix.android.ui

import com.alrerix.android.graph.SavedGraphView

data class GraphViewsState(
    val rows: List<SavedGraphView> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val active: String? = null,
    val menu: String? = null,
)
