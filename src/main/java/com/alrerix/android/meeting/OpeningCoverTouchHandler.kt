package com.alrerix.android.meeting

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** An empty touch handler for the opening cover. */
private object OpeningCoverTouchHandler : PointerInputEventHandler { override suspend fun PointerInputScope.invoke() { } }
