/*
 * A plain value holder for capture items, operations and settings, each empty by default.
 */
package com.alrerix.android.capture

import com.alrerix.android.local.CaptureOperation

data class CaptureUiSnapshot(
    val items: List<CaptureItem> = emptyList(),
    val operations: List<CaptureOperation> = emptyList(),
    val settings: Map<String, String> = emptyMap(),
)
