package com.alrerix.android.ui

import android.content.Intent
import com.alrerix.android.graph.GraphConfig
import com.alrerix.android.graph.GraphContextFormat
import com.alrerix.android.graph.GraphExportFormat
import com.alrerix.android.graph.GraphNode
import com.alrerix.android.graph.GraphQuery
import com.alrerix.android.graph.SavedGraphView

// Host callbacks for the graph UI; the defaults do nothing.
class GraphActions(
    val query: (GraphQuery) -> Unit = {},
    val pin: (String) -> Unit = {},
    val reheat: () -> Unit = {},
    val retry: () -> Unit = {},
    val drag: (String, Float, Float, Boolean) -> Unit = { _, _, _, _ -> },
    val open: (GraphNode) -> Unit = {},
    val copyLink: (GraphNode) -> Unit = {},
    val config: (GraphConfig) -> Unit = {},
    val refreshViews: () -> Unit = {},
    val applyView: (SavedGraphView) -> Unit = {},
    val saveView: (String?, SavedGraphView?) -> Unit = { _, _ -> },
    val renameView: (SavedGraphView, String) -> Unit = { _, _ -> },
    val deleteView: (SavedGraphView) -> Unit = {},
    val export: (GraphExportFormat) -> Unit = {},
    val exportContext: (GraphContextFormat) -> Unit = {},
    val cancelContext: () -> Unit = {},
    val tag: (String, String?, String) -> Unit = { _, _, _ -> },
    val copySource: (String, String) -> Unit = { _, _ -> },
    val launch: (Intent) -> Unit = {},
    val guideSeen: () -> Unit = {},
    // The host answers through the given callback; by default with an empty list.
    val recentNotes: ((List<String>) -> Unit) -> Unit = { it(emptyList()) },
    val newNote: () -> Unit = {},
)
